package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object SSERouting {
  val JOB_COMPLETED = "sse.job.completed"
}
