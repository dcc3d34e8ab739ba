/*
 * A row of jobs_execution with its parser and JSON format. Duration and status code may be null.
 * Their defaults let a new execution be built from id, date and job id alone before it is
 * inserted.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

case class JobExecution(id: Long, date: DateTime, jobId: Long, duration: Option[Long] = None,
                        statusCode: Option[Int] = None)

object JobExecution {
  val parser: RowParser[JobExecution] = (get[Long]("id") ~ get[DateTime]("execution_timestamp") ~ get[Long]("job_id") ~
    get[Option[Long]]("duration") ~ get[Option[Int]]("codestatut")).map {
    case id ~ date ~ jobId ~ duration ~ statusCode => JobExecution(id, date, jobId, duration, statusCode)
  }

  implicit val format: Format[JobExecution] = Json.format[JobExecution]
}
