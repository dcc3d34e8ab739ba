/*
 * Connects the job controllers to the message broker through the Topic and RPC traits.
 * Fire-and-forget topic messages are sent to a handler chosen by routing key. RPC requests are
 * served from a table that pairs each routing key with a controller function turning a JSON
 * request into a string reply. Each entry also carries an optional class object.
 */
package controllers

import javax.inject.{Inject, Singleton}

import controllers.qesout.JobQesoutController
import domain.JobExecutionOutput.nameRead
import domain.JobInput
import domain.JobReadInput._
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.api.{RPC, Topic}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil._
import jobTable.JobTableInput._
import play.api.libs.json.JsValue

/**
 * The injector builds one instance, and every constructor dependency is marked implicit, so it is
 * also in implicit scope inside the class body.
 */
@Singleton
class JobServiceController @Inject()
  (implicit jobExecutionController: JobExecutionController,
   jobLogController: JobLogController,
   jobQesoutController: JobQesoutController,
   jobController: JobController,
   logUtil: LogUtil) extends Topic with RPC {

  /**
   * Returns the topic name and a callback that receives the routing key and the parsed JSON
   * message.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = (JOB_TOPIC,
    (routingKey: String, message: JsValue) => {
      // The upper-case constants are stable identifiers, so these cases compare the key by
      // equality rather than binding a new name.
      routingKey match {
        case JOB_EXECUTE => jobController.execute(message)
        case JOB_EXECUTION_COMPLETE => jobController.complete(message)
        // A key such as "job.log.x" is ignored without logging, while "job.foo" is logged as an
        // error. A null key matches none of the cases and throws a MatchError.
        case r: String =>  if (!r.startsWith("job.log.")) logUtil.error(s"Bad routing key : $r")
      }
    }
  )

  /**
   * Each handler method is eta-expanded to JsValue => String. The same execute method is also
   * reachable here under JOB_EXECUTE_RPC, and only JOB_QUALITY_ALL_READ has no class.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = (
    JOB_RPC,
    JOB_EXCHANGE,
    Seq(
      (jobController.getAll, JOB_ALL_READ, Some(userRead.getClass)),
      (jobController.getJobTable, JOB_TABLE_READ, Some(format.getClass)),
      (jobController.getFullJobs, JOB_ALL_FULL_READ, Some(userRead.getClass)),
      (jobController.getJobsByType, JOB_ALL_BY_TYPE_READ, Some(jobTypeRead.getClass)),
      (jobController.get, JOB_READ, Some(defaultReads.getClass)),
      (jobController.getFullJob, JOB_FULL_READ, Some(jobFullRead.getClass)),
      (jobController.export, JOB_EXPORT, Some(defaultReads.getClass)),
      (jobController.delete, JOB_DELETED, Some(defaultReads.getClass)),
      (jobController.update, JOB_UPDATED, Some(JobInput.getClass())),
      (jobController.create, JOB_CREATED, Some(JobInput.getClass())),
      (jobController.getJobsWithStation, JOB_HAS_STATION_READ, Some(codeReads.getClass)),
      (jobController.addStationToJob, JOB_HAS_STATION_ADD, Some(jobController.jobHasStationRead.getClass)),
      (jobController.removeStationFromJob, JOB_HAS_STATION_REMOVE, Some(jobController.jobHasStationRead.getClass)),
      (jobController.execute, JOB_EXECUTE_RPC, Some(defaultReads.getClass)),
      (jobController.executeManually, JOB_EXECUTE_MANUALLY, Some(JobParameters.getClass())),
      (jobController.abortExecution, JOB_EXECUTION_ABORT, Some(model.JobExecution.getClass())),
      (jobExecutionController.getRunningExecutions, JOB_EXECUTION_RUNNING_READ, Some(JobInput.getClass())),
      (jobExecutionController.getExecutions, JOB_EXECUTION_ALL_READ, Some(jobExecutionController.jobRead.getClass)),
      (jobLogController.getAllLogs, JOB_LOG_ALL_READ, Some(jobLogController.logRead.getClass)),
      (jobController.getAllQualityJob, JOB_QUALITY_ALL_READ, None),
      (jobExecutionController.getAllQualityExecutions, JOB_EXECUTION_QUALITY_ALL_READ, Some(nameRead.getClass)),
      (jobQesoutController.getQesoutHistory, JOB_QESOUT_HISTORY_READ, Some(jobQesoutController.datesRead.getClass)),
      (jobQesoutController.getExportOverview, JOB_EXPORT_OVERVIEW, Some(qesout.ExportOverviewInput.getClass)),
      (jobLogController.findLog, JOB_LOG_FIND, Some(jobLogController.logFindReads.getClass))
    )
  )
}
