/*
 * A row of the jobs table, built from its columns by parser and converted to and from JSON with
 * field names. Only id is required; every other column may be null and becomes None.
 */
package model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Format, Json}

case class Job(id: Long, name: Option[String], description: Option[String], cron: Option[String],
               parameters: Option[String], jobType: Option[String], login: Option[String])

object Job {
  val parser: RowParser[Job] = (get[Long]("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("description") ~
    get[Option[String]]("planification") ~ get[Option[String]]("parametres") ~ get[Option[String]]("job_type") ~
    get[Option[String]]("login")).map {
    case id ~ name ~ description ~ cron ~ parameters ~ jobType ~ login =>
      Job(id, name, description, cron, parameters, jobType, login)
  }

  implicit val format: Format[Job] = Json.format[Job]
}
