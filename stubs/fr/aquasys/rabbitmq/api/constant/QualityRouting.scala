package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object QualityRouting {
  val QUALITY_JOB_OUTLIER = "quality.job.outlier"
}
