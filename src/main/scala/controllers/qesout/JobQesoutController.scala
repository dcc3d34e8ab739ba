/*
 * Answers two reads about export job executions, each taking a JSON message and returning a JSON
 * string. Both validate the message first and answer a 400 error through ErrorUtil if it can't be
 * read. Otherwise they query jobs_execution joined to jobs, restricted to the job types in
 * qesoutTypes, on a connection borrowed from the injected Database for that call. getQesoutHistory
 * pairs each execution with its job over a date range. getExportOverview groups executions by the
 * journal stations they wrote for.
 */
package controllers.qesout

import anorm.SqlParser._
import anorm._
import fr.aquasys.rabbitmq.util.ErrorUtil
import fr.aquasys.rabbitmq.util.JobType._
import javax.inject.{Inject, Singleton}
import model.{Job, JobExecution}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/** The executions of the QESOUT export jobs. */
@Singleton
class JobQesoutController @Inject()(database: Database) {

  /**
   * Job types matched by both IN clauses; Anorm expands the sequence into one bound value per
   * element.
   */
  private val qesoutTypes = Seq(QUESOUT, QESOUT_QUALITO, QESOUT_PIEZO)

  /** An execution whose id is read as execution_id, beside its job's columns. */
  private val executionParser: RowParser[JobExecution] = (long("execution_id") ~ get[DateTime]("execution_timestamp") ~
    long("job_id") ~ get[Option[Long]]("duration") ~ get[Option[Int]]("codestatut")).map {
    // The query also selects j.*, so the execution id is read under its alias execution_id,
    // leaving the plain id column to Job.parser.
    case id ~ date ~ jobId ~ duration ~ statusCode => JobExecution(id, date, jobId, duration, statusCode)
  }

  /**
   * Both keys are required: a message missing either fails validation and gets the 400 answer.
   */
  val datesRead: Reads[(DateTime, DateTime)] = (
    (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime]
    ).tupled

  def getQesoutHistory(message: JsValue): String = {
    message.validate(datesRead).fold(
      error => ErrorUtil.jsonError("Can't read qesout history dates : " + error.toString, 400),
      dates => database.withConnection { implicit c =>
        // BETWEEN includes both bounds. Equal timestamps are ordered by the higher execution id
        // first. Each row is parsed twice: once for the execution columns and once for the job's
        // own columns.
        val history = SQL"""SELECT j.*, e.id AS execution_id, e.execution_timestamp, e.job_id, e.duration, e.codestatut
                            FROM jobs_execution e JOIN jobs j ON j.id = e.job_id
                            WHERE j.job_type IN ($qesoutTypes)
                              AND e.execution_timestamp BETWEEN ${dates._1.toDate} AND ${dates._2.toDate}
                            ORDER BY e.execution_timestamp DESC, e.id DESC"""
          .as((executionParser ~ Job.parser).map { case execution ~ job => Json.obj("execution" -> execution, "job" -> job) }.*)
        Json.toJson(history).toString
      }
    )
  }

  /**
   * An empty station list answers "[]" without opening a connection.
   */
  def getExportOverview(message: JsValue): String = {
    message.validate[ExportOverviewInput].fold(
      error => ErrorUtil.jsonError("Can't read export overview input : " + error.toString, 400),
      input => if (input.stations.isEmpty) "[]" else database.withConnection { implicit c =>
        // DISTINCT keeps one row per station and execution, however many journal lines that
        // execution wrote for the station. Stations with no journal line in range are absent from
        // the answer.
        val executions = SQL"""SELECT DISTINCT l.station, e.id, e.execution_timestamp, e.job_id, e.duration, e.codestatut
                               FROM jobs_execution e JOIN jobs j ON j.id = e.job_id JOIN jobs_journal l ON l.job_execution_id = e.id
                               WHERE j.job_type IN ($qesoutTypes) AND l.station IN (${input.stations})
                                 AND e.execution_timestamp BETWEEN ${input.startDate.toDate} AND ${input.endDate.toDate}
                               ORDER BY e.execution_timestamp DESC"""
          .as((str("station") ~ JobExecution.parser).map { case station ~ execution => station -> execution }.*)
        // groupBy keeps row order within a group, so each station's executions stay newest first;
        // the groups are then sorted by station code. For example, S1 with two executions and S2
        // with one gives S1 [newer, older], then S2 [newer].
        Json.toJson(executions.groupBy(_._1).toSeq.sortBy(_._1).map { case (station, lines) =>
          Json.obj("station" -> station, "executions" -> lines.map(_._2))
        }).toString
      }
    )
  }
}
