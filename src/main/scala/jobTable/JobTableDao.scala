/*
 * Builds the job table: every job row paired with its most recent execution, if any. The rows
 * become JobTableLine values, which render themselves to JSON for filtered table answers.
 */
package jobTable

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.SieauFilteredTableLine
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{JsObject, Json}

/** A job with its last execution. */
case class JobTableLine(id: Long, name: Option[String], jobType: Option[String], login: Option[String],
                        cron: Option[String], executionId: Option[Long], date: Option[DateTime],
                        statusCode: Option[Int]) extends SieauFilteredTableLine {
  /**
   * Writes every field by name; None fields are left out of the object.
   */
  def toJson: JsObject = Json.writes[JobTableLine].writes(this)
}

class JobTableDao @Inject()(database: Database) {
  def getJobTable(input: JobTableInput): Seq[JobTableLine] = database.withConnection { implicit c =>
    // PostgreSQL's DISTINCT ON (job_id), with ORDER BY job_id, id DESC, keeps one execution per
    // job: the one with the highest id, not the latest timestamp. The LEFT JOIN keeps jobs that
    // never ran, with every execution column null, hence the Options.
    SQL"""SELECT j.id, j.nom, j.job_type, j.login, j.planification,
                 e.id AS execution_id, e.execution_timestamp, e.codestatut
          FROM jobs j LEFT JOIN (SELECT DISTINCT ON (job_id) * FROM jobs_execution ORDER BY job_id, id DESC) e
            ON e.job_id = j.id"""
      .as((long("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("job_type") ~ get[Option[String]]("login") ~
        get[Option[String]]("planification") ~ get[Option[Long]]("execution_id") ~
        get[Option[DateTime]]("execution_timestamp") ~ get[Option[Int]]("codestatut")).map {
        case id ~ name ~ jobType ~ login ~ cron ~ executionId ~ date ~ statusCode =>
          JobTableLine(id, name, jobType, login, cron, executionId, date, statusCode)
      }.*)
  }
}
