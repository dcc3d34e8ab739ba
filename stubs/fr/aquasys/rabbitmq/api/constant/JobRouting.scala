/*
 * Holds routing-key strings; JOB_EXCHANGE equals the exchange name Broker declares, JOB_TOPIC's
 * "#" matches any number of words after job., and JOB_LOG_TOPIC's "*" matches exactly one word
 * after job.log.
 */
package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

// Topic keys start with job.; RPC keys with rpc.job., so that no RPC request reaches the job topic.
object JobRouting {
  val JOB_EXCHANGE                   = "services"
  val JOB_TOPIC                      = "job.#"
  val JOB_LOG_TOPIC                  = "job.log.*"
  val JOB_RPC                        = "job.rpc"
  val JOB_EXECUTE                    = "job.execute"
  val JOB_EXECUTION_COMPLETE         = "job.execution.complete"
  val JOB_LOG_CREATED                = "job.log.created"
  val JOB_ALL_READ                   = "rpc.job.all.read"
  val JOB_TABLE_READ                 = "rpc.job.table.read"
  val JOB_ALL_FULL_READ              = "rpc.job.all.full.read"
  val JOB_ALL_BY_TYPE_READ           = "rpc.job.all.by.type.read"
  val JOB_READ                       = "rpc.job.read"
  val JOB_FULL_READ                  = "rpc.job.full.read"
  val JOB_EXPORT                     = "rpc.job.export"
  val JOB_DELETED                    = "rpc.job.deleted"
  val JOB_UPDATED                    = "rpc.job.updated"
  val JOB_CREATED                    = "rpc.job.created"
  val JOB_HAS_STATION_READ           = "rpc.job.has.station.read"
  val JOB_HAS_STATION_ADD            = "rpc.job.has.station.add"
  val JOB_HAS_STATION_REMOVE         = "rpc.job.has.station.remove"
  val JOB_EXECUTE_RPC                = "rpc.job.execute"
  val JOB_EXECUTE_MANUALLY           = "rpc.job.execute.manually"
  val JOB_EXECUTION_ABORT            = "rpc.job.execution.abort"
  val JOB_EXECUTION_RUNNING_READ     = "rpc.job.execution.running.read"
  val JOB_EXECUTION_ALL_READ         = "rpc.job.execution.all.read"
  val JOB_LOG_ALL_READ               = "rpc.job.log.all.read"
  val JOB_QUALITY_ALL_READ           = "rpc.job.quality.all.read"
  val JOB_EXECUTION_QUALITY_ALL_READ = "rpc.job.execution.quality.all.read"
  val JOB_QESOUT_HISTORY_READ        = "rpc.job.qesout.history.read"
  val JOB_EXPORT_OVERVIEW            = "rpc.job.export.overview"
  val JOB_LOG_FIND                   = "rpc.job.log.find"
}
