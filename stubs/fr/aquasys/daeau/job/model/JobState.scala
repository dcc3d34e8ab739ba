package fr.aquasys.daeau.job.model

// Stand-in for the maker's shared data library: the states a journal line's comment column holds.

object JobState {
  val ERROR = "error"
  val WARNING = "warning"
  val SUCCESS = "success"
  val ABORTED = "aborted"
  val NOTHING_TO_DO = "nothing_to_do"
  val INFO = "info"
}
