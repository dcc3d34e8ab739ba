package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object ReferencialRouting {
  val PARAMETER_JOB_PURGE = "referencial.parameter.job.purge"
}
