/*
 * Defines a job request record and its Play JSON codec, so a job can be parsed from and written to
 * a JSON object with one key per field. Both converters list the fields in constructor order, and
 * the reader requires only the two string keys.
 */
package domain

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

/**
 * Only routingKey and jobType are mandatory; for example, an object holding just those two keys
 * decodes with every other field None.
 */
case class JobParameter(routingKey: String, jobType: String, message: Option[String], path: Option[String], pathType: Option[String], propertiesFile: Option[Boolean], parameters: Option[Seq[String]], filters: Option[Seq[String]], dataTypes: Option[Seq[String]], alertTypes: Option[Seq[String]], emails: Option[Seq[String]], nextJobId: Option[Long])

object JobParameter {
  /**
   * readNullable yields None when a key is absent or null, and a JsError when it holds the wrong
   * type. The paths must stay in constructor order, since the same-typed Seq fields could
   * otherwise swap silently.
   */
  implicit val reads: Reads[JobParameter] = (
    (JsPath \ "routingKey").read[String] and
      (JsPath \ "jobType").read[String] and
      (JsPath \ "message").readNullable[String] and
      (JsPath \ "path").readNullable[String] and
      (JsPath \ "pathType").readNullable[String] and
      (JsPath \ "propertiesFile").readNullable[Boolean] and
      (JsPath \ "parameters").readNullable[Seq[String]] and
      (JsPath \ "filters").readNullable[Seq[String]] and
      (JsPath \ "dataTypes").readNullable[Seq[String]] and
      (JsPath \ "alertTypes").readNullable[Seq[String]] and
      (JsPath \ "emails").readNullable[Seq[String]] and
      (JsPath \ "nextJobId").readNullable[Long]
    ) (JobParameter.apply _)

  /**
   * writeNullable drops the key for a None field, so writing a value and reading it back yields an
   * equal value.
   */
  implicit val writes: Writes[JobParameter] = (
    (JsPath \ "routingKey").write[String] and
      (JsPath \ "jobType").write[String] and
      (JsPath \ "message").writeNullable[String] and
      (JsPath \ "path").writeNullable[String] and
      (JsPath \ "pathType").writeNullable[String] and
      (JsPath \ "propertiesFile").writeNullable[Boolean] and
      (JsPath \ "parameters").writeNullable[Seq[String]] and
      (JsPath \ "filters").writeNullable[Seq[String]] and
      (JsPath \ "dataTypes").writeNullable[Seq[String]] and
      (JsPath \ "alertTypes").writeNullable[Seq[String]] and
      (JsPath \ "emails").writeNullable[Seq[String]] and
      (JsPath \ "nextJobId").writeNullable[Long]
    ) (unlift(JobParameter.unapply))
}
