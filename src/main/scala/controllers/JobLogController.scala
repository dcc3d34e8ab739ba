/*
 * Stores job logs that arrive as messages on a bus topic and answers log queries as JSON strings.
 * initTopic routes each message by routing key, and creation messages go to create, which
 * validates the message, converts it to a JobLog and inserts it. getAllLogs and findLog parse ids
 * from the message and serialize the DAO result, or return an error JSON.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.{JobExecutionDao, JobLogDao}
import domain.JobLogInput.readJob
import fr.aquasys.daeau.export.qesout.QuesoutJournalDao
import fr.aquasys.rabbitmq.api.Topic
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import model.JobLog
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.WSClient

@Singleton
class JobLogController @Inject()(implicit ws: WSClient,
										jobLogDao: JobLogDao,
										jobExecutionDao: JobExecutionDao,
										logUtil: LogUtil,
										quesoutJournalDao: QuesoutJournalDao) extends Topic {

	override def initTopic(): (String, (String, JsValue) => Unit) = {
		(JOB_LOG_TOPIC,
			(routingKey: String, message: JsValue) => {
				// Only JOB_LOG_CREATED is handled; any other key is logged and the message is
				// dropped.
				routingKey match {
					case JOB_LOG_CREATED    => create(message)
					case _                  => logUtil.error("Bad routing key : " + routingKey)
				}
			}
		)
	}

	val logRead: Reads[Long] = (JsPath \ "executionId").read[Long]

	@Deprecated
	def create(message: JsValue): Unit = {
		message.validate[domain.JobLogInput].fold(
			error =>
				logUtil.error("Error validate Json to created job log :\n" + JsError.toJson(error).toString()),
			jobLogInput =>
				jobLogDao.insert(JobLog.parseJobLogInput(jobLogInput)) match {
					// Some from insert counts as success; the inserted value itself is unused.
					case Some(_) => logUtil.debug("Log for job execution " + jobLogInput.executionId + " created")
					case None    => logUtil.error("Error to insert log for job execution " + jobLogInput.executionId)
				}
		)
	}

	def getAllLogs(message: JsValue): String = {
		message.validate(logRead).fold(
			error => {
				logUtil.error("Error validate Json to get job logs :\n" + JsError.toJson(error).toString())
				// Bad input yields the string {"error":400} rather than throwing.
				Json.obj("error" -> 400).toString()
			},
			executionId =>
				Json.toJson(jobLogDao.getByJobExecutionId(executionId)).toString()
		)
	}

	/**
	 * Both fields are required, so {"jobExecutionId":5,"stationCode":"X"} reads as (5,"X").
	 */
	val logFindReads: Reads[(Long, String)] = (
		(JsPath \ "jobExecutionId").read[Long] and
			(JsPath \ "stationCode").read[String]
		).tupled

	def findLog(message: JsValue): String = {
		// The first tuple element is the execution id and the second is the station code.
		message.validate(logFindReads).fold(
			error =>
				ErrorUtil.jsonError("Can't read log find input : " + error.toString(), 400),
			find =>
				Json.toJson(quesoutJournalDao.getExportLog(find._1, find._2)).toString()
		)
	}
}
