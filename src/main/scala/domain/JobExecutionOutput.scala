/*
 * JSON conversion for a job-execution summary that pairs execution data with its error, warning
 * and file logs and four counts. The reader validates each of the twelve fields on its own and
 * gathers every failure, so one bad document reports all of its problems at once. It builds the
 * object only when no field failed. The writer emits every field and drops those that serialize to
 * null. toOutput builds the same value from a JobExecution, and two standalone readers pull the
 * job name and optional start and end dates.
 */
package domain

import java.io.{PrintWriter, StringWriter}

import ai.x.play.json.JsLookupResultExtensions
import fr.aquasys.daeau.job.model.JobLog
import model.JobExecution
import org.joda.time.DateTime
import play.api.libs.json.JsonValidationError
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
 * duration and status default to None and are the only optional fields; every other field must be
 * present for the reader to succeed.
 */
case class JobExecutionOutput(id: Long, date: DateTime, jobId: Long, duration: Option[Long] = None,
                              status: Option[Int] = None, errors: Seq[JobLog],
                              warnings: Seq[JobLog], files: Seq[JobLog], stations: Int,
                              operations: Int, analysis: Int, parameters: Int)
object JobExecutionOutput {

  val nameRead: Reads[String] = (JsPath \ "jobName").read[String]
  /**
   * readNullable yields None for a missing or null date, so only a missing jobName or a badly
   * formed date fails this reader.
   */
  val getQualityExecution: Reads[(String, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "jobName").read[String] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]).tupled

  implicit val format: Format[JobExecutionOutput] = new Format[JobExecutionOutput]{
    override def reads(json: JsValue): JsResult[JobExecutionOutput] = {
      // A valid field result is kept; otherwise the path lookup result decides which error is reported
      val idPath = JsPath \ "id"
      // When validateAuto succeeds, its result is kept. Otherwise resolved.flatMap returns the
      // path's lookup error if "id" is absent, and the type error otherwise. The remaining fields
      // repeat this exact pattern.
      val id = (idPath.asSingleJsResult(json), (json \ "id").validateAuto[Long].repath(idPath)) match {
        case (_, r: JsSuccess[Long]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val datePath = JsPath \ "date"
      val date = (datePath.asSingleJsResult(json), (json \ "date").validateAuto[DateTime].repath(datePath)) match {
        case (_, r: JsSuccess[DateTime]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val jobIdPath = JsPath \ "jobId"
      val jobId = (jobIdPath.asSingleJsResult(json), (json \ "jobId").validateAuto[Long].repath(jobIdPath)) match {
        case (_, r: JsSuccess[Long]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val durationPath = JsPath \ "duration"
      // The Option type still goes through the same lookup-first match, so the resolved branch
      // decides which error a failing duration reports.
      val duration = (durationPath.asSingleJsResult(json), (json \ "duration").validateAuto[Option[Long]].repath(durationPath)) match {
        case (_, r: JsSuccess[Option[Long]]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val statusPath = JsPath \ "status"
      val status = (statusPath.asSingleJsResult(json), (json \ "status").validateAuto[Option[Int]].repath(statusPath)) match {
        case (_, r: JsSuccess[Option[Int]]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val errorsPath = JsPath \ "errors"
      val errors = (errorsPath.asSingleJsResult(json), (json \ "errors").validateAuto[Seq[JobLog]].repath(errorsPath)) match {
        case (_, r: JsSuccess[Seq[JobLog]]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val warningsPath = JsPath \ "warnings"
      val warnings = (warningsPath.asSingleJsResult(json), (json \ "warnings").validateAuto[Seq[JobLog]].repath(warningsPath)) match {
        case (_, r: JsSuccess[Seq[JobLog]]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val filesPath = JsPath \ "files"
      val files = (filesPath.asSingleJsResult(json), (json \ "files").validateAuto[Seq[JobLog]].repath(filesPath)) match {
        case (_, r: JsSuccess[Seq[JobLog]]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val stationsPath = JsPath \ "stations"
      // stations, operations, analysis and parameters are plain Int, so a missing key is an error
      // rather than a default.
      val stations = (stationsPath.asSingleJsResult(json), (json \ "stations").validateAuto[Int].repath(stationsPath)) match {
        case (_, r: JsSuccess[Int]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val operationsPath = JsPath \ "operations"
      val operations = (operationsPath.asSingleJsResult(json), (json \ "operations").validateAuto[Int].repath(operationsPath)) match {
        case (_, r: JsSuccess[Int]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val analysisPath = JsPath \ "analysis"
      val analysis = (analysisPath.asSingleJsResult(json), (json \ "analysis").validateAuto[Int].repath(analysisPath)) match {
        case (_, r: JsSuccess[Int]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      val parametersPath = JsPath \ "parameters"
      val parameters = (parametersPath.asSingleJsResult(json), (json \ "parameters").validateAuto[Int].repath(parametersPath)) match {
        case (_, r: JsSuccess[Int]) => r
        case (resolved, r) => resolved.flatMap(_ => r)
      }

      // Failures are flattened across all fields instead of stopping at the first. For example, a
      // missing "id" and a string "stations" produce two path-tagged errors in one JsError.
      val fieldErrors = Seq(id, date, jobId, duration, status, errors, warnings, files, stations, operations, analysis,
        parameters).collect{case JsError(e) => e}.flatten
      // The gets run only when no field failed. An IllegalArgumentException from building the
      // object becomes a JsonValidationError whose message is the full stack trace.
      if(fieldErrors.isEmpty) try {
        // Every .get is reached only after fieldErrors came out empty, which means all twelve
        // results are JsSuccess here.
        JsSuccess(JobExecutionOutput(id.get, date.get, jobId.get, duration.get, status.get, errors.get, warnings.get,
          files.get, stations.get, operations.get, analysis.get, parameters.get))
      } catch {
        case e: IllegalArgumentException =>
          // The trace is printed into an in-memory writer so that it can become the error message
          // text, with the exception kept as the error's argument.
          val sw = new StringWriter()
          val pw = new PrintWriter(sw)
          e.printStackTrace(pw)
          JsError(JsonValidationError(sw.toString, e))
      } else {
        // These are the collected per-field errors, each still carrying the path set by repath.
        JsError(fieldErrors)
      }
    }

    // Json.toJson on a None Option produces JsNull, which the filterNot then removes. For example,
    // status None yields an object with no "status" key, and the reader's lookup-first rule then
    // decides how that absence is read back.
    override def writes(obj: JobExecutionOutput): JsObject = JsObject(Seq(
    "id"           -> Json.toJson(obj.id),
    "date"         -> Json.toJson(obj.date),
    "jobId"        -> Json.toJson(obj.jobId),
    "duration"     -> Json.toJson(obj.duration),
    "status"       -> Json.toJson(obj.status),
    "errors"       -> Json.toJson(obj.errors),
    "warnings"     -> Json.toJson(obj.warnings),
    "files"        -> Json.toJson(obj.files),
    "stations"     -> Json.toJson(obj.stations),
    "operations"   -> Json.toJson(obj.operations),
    "analysis"     -> Json.toJson(obj.analysis),
    "parameters"   -> Json.toJson(obj.parameters))
      .filterNot(_._2 == JsNull))
  }

  /**
   * id, date, jobId, duration and statusCode are copied from jobExecution. The logs and counts are
   * stored unchanged.
   */
  def toOutput(jobExecution: JobExecution, errors: Seq[JobLog], warnings: Seq[JobLog],
               files: Seq[JobLog], stations: Int, operations: Int,
               analysis: Int, parameters: Int) : JobExecutionOutput = {
    JobExecutionOutput(id = jobExecution.id, date = jobExecution.date, jobId = jobExecution.jobId,
      duration = jobExecution.duration, status = jobExecution.statusCode,
      errors = errors, warnings = warnings, files = files, stations = stations,
      operations = operations, analysis = analysis, parameters = parameters)
  }
}
