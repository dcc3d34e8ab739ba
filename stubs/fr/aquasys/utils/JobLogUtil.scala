package fr.aquasys.utils

// Stand-in for the maker's utilities: writes one line of an execution's journal.

import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class JobLogUtil @Inject()(database: Database) {
  def log(executionId: Long, status: String, value: String, station: String): Unit = database.withConnection { implicit c =>
    SQL"""INSERT INTO jobs_journal (commentaire, valeur, execution_timestamp, station, job_execution_id)
          VALUES ($status, $value, ${DateTime.now.toDate}, $station, $executionId)""".executeUpdate()
  }
}
