/*
 * Carries one log entry for a job execution, with JSON conversion derived from its fields.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format


case class JobLogInput ( executionId: Long, comment : Option[String], value : Option[String], station : Option[String],  date : Option[Long], fileName : Option[String])
object JobLogInput{
  /**
   * Despite its name, this derived Format both reads and writes JSON.
   */
  implicit val readJob: Format[JobLogInput] = Jsonx.formatCaseClass[JobLogInput]
}
