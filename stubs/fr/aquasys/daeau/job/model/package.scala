package fr.aquasys.daeau.job

// Stand-in for the maker's shared data library: its journal line is the project's own model.JobLog
// (the same jobs_journal row under another name).

package object model {
  type JobLog = _root_.model.JobLog
  val JobLog: _root_.model.JobLog.type = _root_.model.JobLog
}
