package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object PiezometryRouting {
  val PIEZOMETRY_JOB_INDICATORS_CALCULATION = "piezometry.job.indicators.calculation"
}
