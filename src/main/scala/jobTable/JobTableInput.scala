/*
 * JSON format of the job table request; all three fields are optional.
 */
package jobTable

import play.api.libs.json.{Format, Json}

case class JobTableInput(searchValue: Option[String], forceLoad: Option[Boolean], previewSize: Option[Int])

object JobTableInput {
  implicit val format: Format[JobTableInput] = Json.format[JobTableInput]
}
