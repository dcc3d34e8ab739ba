/*
 * Turns incoming JSON messages into job execution queries: each method validates the message into
 * a tuple, asks the injected DAOs for data and returns the result, or an error code, as a JSON
 * string.
 */
package controllers

import dao.itf.JobExecutionDao
import domain.JobExecutionOutput._
import domain.JobReadInput.defaultReads
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.Json.obj
import play.api.libs.json._
import fr.aquasys.daeau.user.itf.UserDao

import javax.inject.{Inject, Singleton}

@Singleton
class JobExecutionController @Inject() ()(implicit jobExecutionDao: JobExecutionDao,
                                          logUtil: LogUtil, userDao: UserDao) {

  /**
   * The jobId field is required and limit is optional, so {"jobId": 5} reads as (5, None).
   */
  val jobRead: Reads[(Long, Option[Int])] = (
    (JsPath \ "jobId").read[Long] and
      (JsPath \ "limit").readNullable[Int]
  ).tupled

  def getExecutions(message: JsValue): String = {
    // A failed read returns jsonError's string with the JsError details and code 400.
    message.validate[(Long, Option[Int])](jobRead).fold(
      err => jsonError(s"Error validate Json to get job executions :\n${JsError.toJson(err).toString}", 400),
      read => Json.toJson(jobExecutionDao.getByJobId(read._1, read._2)).toString
    )
  }

  def getAllQualityExecutions(message: JsValue): String = {
    // Unlike getExecutions, failures are only logged and the caller gets a bare {"error":400} with
    // no details.
    message.validate[(String, Option[DateTime], Option[DateTime])](getQualityExecution).fold(
      err => {
        logUtil.error(s"Error validate Json to get quality execution :\n${JsError.toJson(err).toString}")
        obj("error" -> 400).toString
      },
      read =>  {
        // Prints the parsed tuple to standard output on every valid call.
        println(s"read: $read")
        Json.toJson(
        jobExecutionDao.getAllQualityExecutions (read._1, read._2, read._3)
      ).toString
      }
    )
  }

  def getRunningExecutions(message: JsValue): String = {
    // The second element of the tuple read by defaultReads is the key passed to userDao.get below.
    message.validate[(Long, String)](defaultReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get job :\n${JsError.toJson(error).toString}")
        obj("error" -> 400).toString()
      },
      read => {
        // the user must be authorized before running executions are returned
        val authorization = userDao.get(read._2)
        // A lookup that finds no user becomes a 403; only a known user gets the job's running
        // executions.
        authorization match {
          case None => obj("error" -> 403).toString()
          case _ => Json.toJson(jobExecutionDao.getRunningExecutions(read._1)).toString
        }
      }
    )
  }

}
