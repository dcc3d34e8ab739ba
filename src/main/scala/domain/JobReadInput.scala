/*
 * Shared JSON readers for job read requests, each taking fixed keys from the message root. A
 * missing required key fails validation. limit and excludeEmpty may be absent or null and then
 * become None.
 */
package domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

/** The inputs of the job reads, with the keys JobInput and JobLogInput already use. */
object JobReadInput {
  val defaultReads: Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "user").read[String]
    ).tupled

  val userRead: Reads[String] = (JsPath \ "user").read[String]

  val jobTypeRead: Reads[(String, String)] = (
    (JsPath \ "jobType").read[String] and
      (JsPath \ "user").read[String]
    ).tupled

  val jobFullRead: Reads[(Long, String, Option[Int], Option[Boolean])] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "user").read[String] and
      (JsPath \ "limit").readNullable[Int] and
      (JsPath \ "excludeEmpty").readNullable[Boolean]
    ).tupled

  val executionRead: Reads[Long] = (JsPath \ "executionId").read[Long]
}
