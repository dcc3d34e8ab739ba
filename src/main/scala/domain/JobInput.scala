/*
 * Carries a job as JSON input or output, with every field optional so partial payloads still
 * parse, and parameters kept as raw JSON; the companion's implicit Reads and Writes map each field
 * to the key of the same name.
 */
package domain
 
import play.api.libs.json._
import play.api.libs.functional.syntax._
 
case class JobInput(id: Option[Long], 
                     name: Option[String], 
                     description: Option[String], 
                     cron: Option[String],
                     parameters :  Option[JsValue],
                     user:  Option[String],
                     jobType:  Option[String])
 
object JobInput {
  
  /**
   * A missing key or a JSON null gives None, while a present value of the wrong type makes the
   * whole read fail.
   */
  implicit val readJob: Reads[JobInput] = (
      (JsPath \ "id").readNullable[Long] and
      (JsPath \ "name").readNullable[String] and 
      (JsPath \ "description").readNullable[String] and 
      (JsPath \ "cron").readNullable[String] and 
      (JsPath \ "parameters").readNullable[JsValue] and
      (JsPath \ "user").readNullable[String] and
      (JsPath \ "jobType").readNullable[String]
   
  )(JobInput.apply _)
  
    // Fields that are None are left out of the output object rather than written as null.
    implicit val writeJob: Writes[JobInput] = (
      (JsPath \ "id").writeNullable[Long] and
      (JsPath \ "name").writeNullable[String] and 
      (JsPath \ "description").writeNullable[String] and 
      (JsPath \ "cron").writeNullable[String] and 
      (JsPath \ "parameters").writeNullable[JsValue] and
      (JsPath \ "user").writeNullable[String] and
      (JsPath \ "jobType").writeNullable[String]
   
  )(unlift(JobInput.unapply))
}
