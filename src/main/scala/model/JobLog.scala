/*
 * One journal line of an execution, with its parser for jobs_journal rows, its JSON format and the
 * comment values that name the kinds of line. parseJobLogInput builds a line not yet saved from a
 * JobLogInput.
 */
package model

import anorm.SqlParser._
import anorm._
import domain.JobLogInput
import fr.aquasys.daeau.job.model.JobState
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/** One line of an execution's journal (jobs_journal): status is its comment column. */
case class JobLog(id: Long, status: Option[String], value: Option[String], date: Option[DateTime],
                  station: Option[String], jobExecutionId: Long, fileName: Option[String])

object JobLog {
  /**
   * Taken from JobState rather than spelled here, so the journal's error value matches the job
   * state's.
   */
  val ERROR: String = JobState.ERROR
  val CREATION_STATION = "creation_station"
  val VOLUME_SAMPLES = "volume_samples"
  val VOLUME_ANALYSIS = "volume_analysis"
  val START_DATA = "start_data"
  val END_DATA = "end_data"
  val START_CALL_WS = "start_call_ws"
  val END_CALL_WS = "end_call_ws"

  /**
   * execution_timestamp is the journal line's own time and may be null.
   */
  val parser: RowParser[JobLog] = (get[Long]("id") ~ get[Option[String]]("commentaire") ~ get[Option[String]]("valeur") ~
    get[Option[DateTime]]("execution_timestamp") ~ get[Option[String]]("station") ~ get[Long]("job_execution_id") ~
    get[Option[String]]("nomfichier")).map {
    case id ~ status ~ value ~ date ~ station ~ jobExecutionId ~ fileName =>
      JobLog(id, status, value, date, station, jobExecutionId, fileName)
  }

  implicit val format: Format[JobLog] = Json.format[JobLog]

  def parseJobLogInput(input: JobLogInput): JobLog =
    // id 0 marks a line not yet stored. A present date is converted with the DateTime constructor;
    // a missing one stays None.
    JobLog(0, input.comment, input.value, input.date.map(new DateTime(_)), input.station, input.executionId, input.fileName)
}
