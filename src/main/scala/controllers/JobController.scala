/*
 * Serves the job administration requests that arrive as JSON payloads: each public method
 * validates the payload with a Play JSON Reads, calls the job, execution, log and user DAOs, and
 * returns a JSON string that is either the result or an object carrying an HTTP-like "error" code.
 * Creating, updating and deleting a job also updates the in-memory schedule in ScheduledJobs, so
 * the database row and the cron schedule stay in step. Read methods filter by user: a user whose
 * isAdmin or metadata field is "1" sees every job, and any other user sees only jobs tied to their
 * login. complete runs when an execution ends. It marks the execution complete, pushes a
 * server-sent event, and may mail an error report through handleError, getMailContent and
 * sendMail, recording the send time in the shared notifError map. Other methods export executions
 * to an XLS workbook, run a job synchronously over RPC, and add or remove station codes in a job's
 * stored parameter JSON.
 */
package controllers

import java.io.ByteArrayOutputStream
import javax.inject.{Inject, Singleton}

import dao.itf.{JobDao, JobExecutionDao, JobLogDao}
import domain.{JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.user.itf.UserDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import fr.aquasys.rabbitmq.util.{DateUtil, ErrorUtil, JobType, LogUtil, SSEUtil}
import fr.aquasys.utils.{CommonReadUtil, JobLogUtil, SieauFilteredTableLine}
import job.AbstractFormat
import jobTable.{JobTableDao, JobTableInput}
import model._
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.util.CellRangeAddress
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.ws.WSClient
import _root_.util.{JobTypeUtil, ScheduledJobs}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * A singleton, so the mutable notifError map below is one instance shared by every request the
 * controller handles. Extending Producer supplies sendRPC and sendTopic, which executeManually and
 * sendMail use to publish on the message broker.
 */
@Singleton
class JobController @Inject()(implicit ws: WSClient, jobDao: JobDao, jobExecutionDao: JobExecutionDao,
                              jobLogDao: JobLogDao, jobExecutionController: JobExecutionController,
                              jobLogController: JobLogController,
                              database: Database, logUtil: LogUtil,
                              userDao: UserDao, sieauParametersDao: SieauParametersDao,
                              jobFileDao: JobFileDao, jobTableDao: JobTableDao,
                              jobLogUtil: JobLogUtil, sse: SSEUtil) extends Producer {


    /**
     * Creates a job from a JobInput payload. It returns the stored job as JSON with its generated
     * id, 400 when the payload is invalid, or 500 when the insert returns no id.
     */
    def create(message: JsValue): String = {
        message.validate[JobInput].fold(
            error => {
                logUtil.error("Error validate Json to create job :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString()
            },
            jobInput => {
                // The stored parameters are only Some when the input has both a jobType and
                // parameters. The input parameters are deep-merged over {jobType, routingKey}, so
                // a key in the input with the same name wins. For example, jobType "x" with
                // {"a":1} gives {"jobType":"x","routingKey":<key for x>,"a":1}. as[JsObject]
                // throws if the parameters are not a JSON object.
                val parameters = for {
                    jType <- jobInput.jobType
                    p <- jobInput.parameters
                } yield Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType))
                    .deepMerge(p.as[JsObject]).toString

                // Id 0 is a placeholder. The real id comes back from insert and is copied into the
                // job that is scheduled and returned.
                val job = new Job(0, jobInput.name, jobInput.description, jobInput.cron, parameters, jobInput.jobType, jobInput.user)
                jobDao.insert(job) match {
                    case Some(id) =>
                        logUtil.debug("Insert job : " + job.name)
                        // The job is registered with the scheduler under the new id only after the
                        // insert succeeds.
                        ScheduledJobs.insert(id, job)(database, jobExecutionDao, logUtil)
                        Json.toJson(job.copy(id = id)).toString()
                    case None =>
                        logUtil.error("Error to insert job")
                        Json.obj("error" -> 500).toString()
                }
            }
        )
    }

    /**
     * Replaces the editable fields of an existing job and reschedules it. The payload must carry
     * an id, because it is read with get. The response is status 200, 404 when no job has that id,
     * or 400 for invalid JSON.
     */
    def update(message: JsValue): String = {
        message.validate[JobInput].fold(
            error => {
                logUtil.error("Error validate Json to update job :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString()
            },
            jobInput => {
                jobDao.find(jobInput.id.get) match {
                    case Some(job) =>
                        // Builds the parameters the same way as create, so an update with no
                        // jobType or no parameters stores None.
                        val parameters = for {
                            jType <- jobInput.jobType
                            p <- jobInput.parameters
                        } yield Json.obj("jobType" -> jType, "routingKey" -> JobTypeUtil.getRoutingKey(jType))
                            .deepMerge(p.as[JsObject]).toString

                        val newJob = job.copy(name = jobInput.name, description = jobInput.description,
                            cron = jobInput.cron, parameters = parameters, jobType = jobInput.jobType, login = jobInput.user)
                        jobDao.update(newJob)
                        logUtil.debug("Update job " + newJob.id + " for user " + jobInput.user)
                        // Reschedules with the new cron and parameters. The job keeps its original
                        // id.
                        ScheduledJobs.update(newJob)(database, jobExecutionDao, logUtil)
                        Json.obj("status" -> 200).toString()
                    case None =>
                        logUtil.error("Job " + jobInput.name + " not found for user " + jobInput.user)
                        Json.obj("error" -> 404).toString()
                }
            }
        )
    }

    /**
     * The delete goes to jobDao with both tuple values from defaultReads. The job is then removed
     * from the scheduler by id alone, and 200 is returned whatever the DAO call did.
     */
    def delete(message: JsValue): String = {
        message.validate(JobReadInput.defaultReads).fold(
            error => {
                logUtil.error("Error validate Json to delete job :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString()
            },
            read => {
                jobDao.delete(read._1, read._2)
                ScheduledJobs.delete(read._1)
                Json.obj("status" -> 200).toString()
            }
        )
    }

    /**
     * Returns a single job, applying the access rule: restricted users are looked up with
     * find(jobId, login), and users with either flag set to "1" with findId(jobId). An unknown
     * user gives 404 with "user not found".
     */
    def get(message: JsValue): String = {
        message.validate(JobReadInput.defaultReads).fold(
            error => {
                logUtil.error("Error validate Json to get job :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString()
            },
            read => {

                userDao.get(read._2) match {
                    case Some(user) =>

                        if(!user.isAdmin.contains("1") && !user.metadata.contains("1")) {
                            jobDao.find(read._1, read._2) match {
                                case Some(job) =>
                                    logUtil.debug("Job found with user :" + user + " and jobId : " + read._1)
                                    Json.toJson(job).toString()
                                case None =>
                                    logUtil.debug("No job found with user :" + user + " and jobId : " + read._1)
                                    Json.obj("error" -> 404).toString()
                            }
                        } else {
                            jobDao.findId(read._1) match {
                                case Some(job) =>
                                    logUtil.debug("Job found with all access and jobId : " + read._1)
                                    Json.toJson(job).toString()
                                case None =>
                                    logUtil.debug("No job found with all access and jobId : " + read._1)
                                    Json.obj("error" -> 404).toString()
                            }
                        }
                    case None => Json.obj("error" -> 404, "message" -> "user not found").toString()
                }
            }
        )
    }

    /**
     * Builds an XLS report of a job's executions. Row 0 holds a title, rows 1–3 hold a header
     * block per execution, and each row from 4 down holds one station. The workbook bytes are
     * returned under file.content, named integration<jobId>.xls. A job with no executions gives
     * error 204.
     */
    def export(message: JsValue): String = {
        message.validate(JobReadInput.defaultReads) match {
            case JsSuccess(read, _) =>
                val executions = jobExecutionDao.getByJobId(read._1)
                if(executions.length == 0)
                    Json.obj("error" -> 204).toString()
                else {
                    val byteOut = new ByteArrayOutputStream()
                    val workbook = new HSSFWorkbook()
                    val worksheet = workbook.createSheet("Executions")
                    val cellStyle = workbook.createCellStyle()
                    val createHelper = workbook.getCreationHelper
                    // A shared style for the date cells, which shows dates as day/month/year
                    // hour:minute.
                    cellStyle.setDataFormat(createHelper.createDataFormat.getFormat("dd/MM/yyyy h:mm"))
                    cellStyle.setAlignment(CellStyle.ALIGN_CENTER)
                    val rowJob = worksheet.createRow(0)
                    val cellJob = rowJob.createCell(0)
                    cellJob.setCellValue("Traitement d'intégration n° : " + read._1)
                    val row0 = worksheet.createRow(1)
                    val row1 = worksheet.createRow(2)
                    val row2 = worksheet.createRow(3)
                    // counterCellDate is the first column of the next execution's block. Each
                    // block is 9 columns wide: the first block starts at column 1, the second at
                    // 10, the third at 19.
                    var counterCellDate = 1
                    var counterRowStation = 4

                    val logs = ListBuffer[JobLog]()
                    // Logs are collected for every execution of the job, not only the 25 shown.
                    // Logs that belong only to older executions still produce a station row, but
                    // its cells stay empty.
                    executions.map(execution => logs ++= jobLogDao.getByJobExecutionId(execution.id))
                    // Sorting by id descending and taking 25 keeps the 25 highest execution ids.
                    // Each execution is paired with the start column of its block, so the station
                    // rows can find the right block later.
                    val executionTables = executions.sortBy(_.id).reverse.take(25) // Take 25 last execution to make the xls
                        .map(execution => {
                            val value = execution -> counterCellDate
                            val cellExecution = row0.createCell(counterCellDate)
                            cellExecution.setCellValue("Exécution n° : " + execution.id)
                            cellExecution.getCellStyle.setAlignment(CellStyle.ALIGN_CENTER)
                            val cellDate = row1.createCell(counterCellDate)
                            cellDate.setCellValue(execution.date.toDate)
                            cellDate.setCellStyle(cellStyle)
                            // Merges the execution number cell and the date cell across all 9
                            // columns of the block.
                            worksheet.addMergedRegion(new CellRangeAddress(1, 1, counterCellDate, counterCellDate+8))
                            worksheet.addMergedRegion(new CellRangeAddress(2, 2, counterCellDate, counterCellDate + 8))
                            val cellB2 = row2.createCell(counterCellDate)
                            cellB2.setCellValue("Erreur")
                            val cellB3 = row2.createCell(counterCellDate + 1)
                            cellB3.setCellValue("Création")
                            val cellB4 = row2.createCell(counterCellDate + 2)
                            cellB4.setCellValue("Nombre de prélèvements")
                            val cellB5 = row2.createCell(counterCellDate + 3)
                            cellB5.setCellValue("Nombre d'analyses")
                            val cellB6 = row2.createCell(counterCellDate + 4)
                            cellB6.setCellValue("Date de début des données intégrées")
                            val cellB7 = row2.createCell(counterCellDate + 5)
                            cellB7.setCellValue("Date de fin des données intégrées")
                            val cellB8 = row2.createCell(counterCellDate + 6)
                            cellB8.setCellValue("Date de début de la recherche")
                            val cellB9 = row2.createCell(counterCellDate + 7)
                            cellB9.setCellValue("Date de fin de la recherche")
                            counterCellDate = counterCellDate + 9
                            value
                        })

                    // One row per distinct station value. Logs without a station are grouped under
                    // None and labelled with an empty string in column 0.
                    logs.groupBy(log => log.station).foreach(station => {
                        val rowStation = worksheet.createRow(counterRowStation)
                        val cellSamples = rowStation.createCell(0)
                        cellSamples.setCellValue(station._1.getOrElse(""))
                        executionTables.foreach(e => {
                            // Writes the value of the first ERROR log of this station and
                            // execution in the block's first column, and "x" at offset 1 when a
                            // station-creation log exists.
                            station._2.find(p => p.status.contains(JobLog.ERROR) && p.jobExecutionId == e._1.id)
                                .map(someValue => {
                                    val cellSamples = rowStation.createCell(e._2)
                                    cellSamples.setCellValue(someValue.value.getOrElse(""))
                                })
                            station._2.find(p => p.status.contains(JobLog.CREATION_STATION) && p.jobExecutionId == e._1.id)
                                .map(someValue => {
                                    val cellSamples = rowStation.createCell(e._2 + 1)
                                    cellSamples.setCellValue("x")
                                })
                            // Maps each log status to its column offset in the block, matching the
                            // header labels written above. For example, a VOLUME_ANALYSIS log for
                            // the block starting at column 10 lands in column 13.
                            val comments = List((JobLog.VOLUME_SAMPLES, 2), (JobLog.VOLUME_ANALYSIS, 3),
                                (JobLog.START_DATA, 4), (JobLog.END_DATA, 5),
                                (JobLog.START_CALL_WS, 6), (JobLog.END_CALL_WS, 7))
                            // Every matching log writes its cell. When two logs of the same status
                            // exist for one execution, createCell replaces the cell, so the later
                            // log in the list wins.
                            station._2.foreach(jobLog => {
                                comments.find(c => jobLog.status.contains(c._1) && jobLog.jobExecutionId == e._1.id)
                                    .map(comment => {
                                        val cell = rowStation.createCell(e._2 + comment._2)
                                        cell.setCellValue(jobLog.value.getOrElse(""))
                                    })
                            })
                        })
                        counterRowStation = counterRowStation + 1
                    })

                    // The workbook is fully written into memory before closing. Closing a
                    // ByteArrayOutputStream leaves toByteArray usable.
                    workbook.write(byteOut)
                    byteOut.close()
                    Json.obj("file" -> Json.obj("filename" -> ("integration" + read._1 + ".xls"),
                        "content" -> byteOut.toByteArray)).toString
                }
            case e : JsError =>
                logUtil.error("Error validate Json to export xls job :\n" + JsError.toJson(e).toString())
                Json.obj("error" -> 400).toString
        }
    }

    /**
     * Lists jobs visible to the login in the payload. Restricted users get jobDao.find(login), and
     * users with either flag set to "1" get every job.
     */
    def getAll(message: JsValue): String = {
        message.validate(JobReadInput.userRead).fold(
            error => {
                logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString
            },
            login => {
                userDao.get(login) match {
                    case Some(user) =>

                        if(!user.isAdmin.contains("1") && !user.metadata.contains("1"))
                            Json.toJson(jobDao.find(login)).toString()
                        else Json.toJson(jobDao.getAll()).toString()
                    case None => Json.obj("error" -> 404, "message" -> "user not found").toString()
                }
            }
        )
    }

    /**
     * Same visibility rule as getAll, but it returns the jobs together with all their executions,
     * fetched in one getJobsById call over the visible job ids.
     */
    def getFullJobs(message: JsValue): String = {
        message.validate(JobReadInput.userRead).fold(
            error => {
                logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString
            },
            login => {
                userDao.get(login) match {
                    case Some(user) =>
                        val jobs = if(!user.isAdmin.contains("1") && !user.metadata.contains("1"))
                            jobDao.find(login)
                        else jobDao.getAll()
                        val jobIds = jobs map {job => job.id}
                        val executions = jobExecutionDao.getJobsById(jobIds)
                        Json.obj("jobs" -> jobs, "executions" -> executions).toString()
                    case None => Json.obj("error" -> 404, "message" -> "user not found").toString
                }
            }
        )
    }

    /**
     * Lists jobs of one type, read from read._1. Restricted users also filter by their login in
     * read._2.
     */
    def getJobsByType(message: JsValue): String = {
        message.validate(JobReadInput.jobTypeRead).fold(
            error => {
                logUtil.error("Error validate Json to get all jobs :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString
            },
            read => {
                userDao.get(read._2) match {
                    case Some(user) =>
                        val jobs = if(!user.isAdmin.contains("1") && !user.metadata.contains("1"))
                            jobDao.findByType(read._1, read._2)
                        else jobDao.getAllByType(read._1)
                        Json.toJson(jobs).toString
                    case None => Json.obj("error" -> 404, "message" -> "user not found").toString
                }
            }
        )
    }

    /**
     * Returns one job with its executions, its files and its total execution count. read._3 and
     * read._4 are passed through to getJobsById unchanged. nbExecutions comes from a separate
     * count query, so it does not depend on those two values.
     */
    def getFullJob(message: JsValue): String = {
        message.validate(JobReadInput.jobFullRead).fold(
            error => {
                logUtil.error("Error validate Json to get job :\n" + JsError.toJson(error).toString())
                Json.obj("error" -> 400).toString
            },
            read => {

                userDao.get(read._2) match {
                    case Some(user) =>
                        val job = if(!user.isAdmin.contains("1") && !user.metadata.contains("1"))
                            jobDao.find(read._1, read._2)
                        else jobDao.findId(read._1)

                        job match {
                            case Some(aJob) =>
                                val executions = jobExecutionDao.getJobsById(Seq(aJob.id), read._3, read._4)
                                // Files and the execution count are looked up by the requested id
                                // read._1, which equals aJob.id whenever a job was found.
                                val files = jobFileDao.getFiles(read._1)
                                Json.obj("job" -> aJob, "executions" -> executions,
                                    "nbExecutions" -> jobExecutionDao.getNbExecutions(read._1), "files" -> files).toString
                            case None => Json.obj("error" -> 404).toString
                        }
                    case None => Json.obj("error" -> 404, "message" -> "user not found").toString
                }
            }
        )
    }

    /**
     * Starts a run of a stored job through AbstractFormat.execute and returns the new execution
     * id. The lookup uses find with read._1 only, without the user check the read methods apply.
     */
    def execute(message: JsValue): String = {
        message.validate(JobReadInput.defaultReads).fold(
            error => {
                logUtil.error(s"Error validate Json to execute job :\n${JsError.toJson(error).toString}")
                Json.obj("error" -> 400).toString()
            },
            read => {
                jobDao.find(read._1) match {
                    case Some(aJob) =>
                        val jobExecutionId = AbstractFormat.execute(aJob.id, aJob, jobExecutionDao)(logUtil)
                        Json.obj("execution" -> jobExecutionId).toString()
                    case None => Json.obj("error" -> 404).toString()
                }
            }
        )
    }

    /**
     * Runs a job from ad hoc JobParameters and waits for its data, without any stored job. The
     * execution row is created with job id -1, so it is not attached to any job.
     */
    def executeManually(message: JsValue): String = {
        message.validate[JobParameters].fold(
            error => {
                logUtil.error(s"Error validate Json to execute job :\n${JsError.toJson(error).toString}")
                Json.obj("error" -> 400).toString()
            },
            jobInput => {
                jobExecutionDao.insert(JobExecution(0, DateTime.now, -1)) match {
                    case Some(jobExecutionId) =>
                        // Manual runs go to the job type's routing key with a ".rpc" suffix. debug
                        // and download are forced to true, whatever the payload set.
                        val routingKey = JobTypeUtil.getRoutingKey(jobInput.jobType) + ".rpc"
                        val jobParameter = jobInput.copy(executionId = jobExecutionId, routingKey = routingKey, debug = Some(true), download = Some(true))
                        Try {
                            // Blocks the calling thread for up to 3 minutes. A timeout or an RPC
                            // failure throws inside the Try and turns into a 500 response with the
                            // exception message.
                            val newData = Await.result(sendRPC[Seq[GenericData]](routingKey, Json.toJson(jobParameter).toString()), 3 minutes)
                            // Logs are read and then deleted, so a successful manual run leaves no
                            // log rows behind; they are only returned to the caller. On failure
                            // this step is skipped and the logs remain.
                            val logs = jobLogDao.getByJobExecutionId(jobExecutionId)
                            jobLogDao.deleteByJobExecutionId(jobExecutionId)
                            Json.obj("measures" -> newData, "logs" -> logs, "jobExecutionId" -> jobExecutionId).toString()
                        } match {
                            case Success(res) => res
                            case Failure(error) =>
                                logUtil.error(error.getMessage)
                                logUtil.printError(error)
                                Json.obj("error" -> 500, "message" -> error.getMessage).toString()
                        }

                    // When the execution row cannot be inserted, the method returns an empty
                    // string rather than a JSON error object.
                    case None =>
                        fr.aquasys.rabbitmq.api.LogUtil.error("Error to insert execution for job -1")
                        ""
                }
            }
        )
    }

    /**
     * Publishes one HTML mail request on the mail topic. The subject carries the job type and the
     * execution number.
     */
    private def sendMail(email: String, message: String, executionId: Long, jobType: String): Unit = {
        val body = Json.obj(
            "message" -> message,
            "subject" -> s"Job $jobType, Execution n°$executionId",
            "from" -> "support@mail.example",
            "to" -> email,
            "isHtml" -> true
        )
        sendTopic(MailRouting.MAIL_SEND, body.toString())
    }

    /**
     * Fills the HTML mail template from the classpath with the given content and with support
     * details from the stored parameters. A missing parameter, or an unset APPLICATION_URL
     * environment variable, becomes an empty string.
     */
    private def getMailContent(content: String, executionId: Long, executionName: String): String = {
        val parameters = sieauParametersDao.getAll()
        val template = scala.io.Source.fromFile(this.getClass.getResource("/template-mail.html").toURI)
        // Template lines are joined with no separator. The template is closed in finally even if a
        // replace throws.
        try template.getLines.mkString("")
            .replace("{content}", content)
            .replace("{executionNum}", executionId.toString)
            .replace("{executionName}", executionName)
            .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
            .replace("{supportEmail}", parameters.find(p => p.parameter == "supportMailAddress").flatMap(p => p.value).getOrElse(""))
            .replace("{supportAddress}", parameters.find(p => p.parameter == "companyAddress").flatMap(p => p.value).getOrElse(""))
            .replace("{supportPhone}", parameters.find(p => p.parameter == "supportPhoneNumber").flatMap(p => p.value).getOrElse(""))
        finally template.close()
    }

    /**
     * Job id mapped to the time of the last error mail for that job. handleError writes it, and
     * complete reads it or empties it when sending fails.
     */
    private var notifError: scala.collection.mutable.Map[Long, DateTime] = mutable.Map()
    /**
     * Handles the end of an execution. Nothing is returned, and an unknown execution or job is
     * ignored.
     */
    def complete(message: JsValue): Unit = {
        message.validate(JobReadInput.executionRead).fold(
            error => {
                logUtil.error(s"Error validate Json to complete execution :\n${JsError.toJson(error).toString}")
            },
            jobExecutionId => {
                val jobExecution = jobExecutionDao.getById(jobExecutionId)
                jobExecution match {
                    case Some(job) =>
                        logUtil.debug("Complete execution " + jobExecutionId)
                        // The status returned here gates the error mail: mail is only considered
                        // when it is 0.
                        val status = jobExecutionDao.updateStationComplete(job)
                        jobDao.findId(job.jobId) match {
                            case Some(aJob) =>
                                // Notifies the job's owner by server-sent event that the execution
                                // finished. This happens before the parameters are parsed, so it
                                // does not depend on emails being configured.
                                sse.send(SSERouting.JOB_COMPLETED,
                                    Json.obj("job" -> Json.toJson(aJob), "jobExecution" -> Json.toJson(job)).toString(),
                                    aJob.login.get)
                                // A job without parameters is parsed as {}. Mails go only when the
                                // parameters give an emails list.
                                Json.parse(aJob.parameters.getOrElse("{}")).validate[JobParameter]
                                    .fold(
                                        error => logUtil.error("Cannot get parameters fot job " + job.jobId + " : " + error),
                                        params => {
                                            params.emails.map(emails => {
                                                if (status == 0) {
                                                    val logs = jobLogDao.getByJobExecutionId(jobExecutionId)
                                                    // An execution with a log whose value contains
                                                    // "Execution aborted" sends no mail, even if it also
                                                    // has error logs.
                                                    if (!logs.exists(j => j.value.contains("Execution aborted"))) {
                                                        val errors = logs.filter(j => j.status.contains(JobState.ERROR))

                                                        if (errors.nonEmpty) {
                                                            val executions = jobExecutionDao.getByJobId(aJob.id)
                                                                .filter(j => j.statusCode.isDefined)
                                                            // lastIsNotError is true when no earlier execution
                                                            // with a status code is found, or when the one found
                                                            // has status 0.
                                                            val last = executions.find(j => j.id < jobExecutionId)
                                                            val lastIsNotError = last.forall(j => j.statusCode.contains(0))

                                                            // Whichever branch is taken, handleError sends the
                                                            // mail and stamps notifError.
                                                            try {
                                                                notifError.get(aJob.id) match {
                                                                    case None =>
                                                                        handleError(aJob, errors, jobExecutionId, emails)
                                                                    case Some(time) =>
                                                                        if (lastIsNotError ||
                                                                            DateTime.now.isAfter(time.plusDays(1))) {
                                                                            handleError(aJob, errors, jobExecutionId, emails)
                                                                        } else {
                                                                            handleError(aJob, errors, jobExecutionId, emails)
                                                                        }
                                                                }
                                                            } catch {
                                                                // If sending throws, the whole notification map is
                                                                // emptied and the send is tried once more.
                                                                case _: Throwable =>
                                                                    notifError = mutable.Map()
                                                                    handleError(aJob, errors, jobExecutionId, emails)
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                        }
                                    )
                            case None =>
                        }
                    case None =>
                }
            }
        )
    }

    /** Send mail content */
    private def handleError(job: Job, errors: Seq[JobLog], jobExecutionId: Long, emails: Seq[String]): Unit = {
        notifError(job.id) = DateTime.now
        // Leaves an INFO log on the execution listing the recipients.
        jobLogUtil.log(jobExecutionId, JobState.INFO, "send mail " + emails, "")
        // One red list item per error log. A log with no date shows the current time, and a
        // station name appears in brackets only when it is non-empty.
        val errorContent = errors.map(e => {
            val logDate = e.date.getOrElse(DateTime.now)
            s"""<li style="color:red;font-weight:bold">
                - ${DateUtil.format("dd/MM/yyyy HH:mm:ss", logDate)}, ${e.station.map(s => if (s.nonEmpty) s"[$s]" else "").getOrElse("")} : ${e.value.getOrElse("")}
                </li>
            """
        }).mkString("")
        val content =
            s"""
                                L'execution du traitement $jobExecutionId a &eacute;chou&eacute;.<br/>
                                <br/>
                                Erreurs survenues :
                                <ul>
                                    $errorContent
                                </ul>
                            """

        // The job type fills the template's execution name, and is empty when the job has none.
        val message = getMailContent(content, jobExecutionId, job.jobType.getOrElse(""))
        /** Send mail */
        emails.par.foreach((email: String) => sendMail(email, message, jobExecutionId, job.jobType.getOrElse("")))
    }

    /**
     * The payload is not read. It returns every job the DAO classes as a quality job.
     */
    def getAllQualityJob(message: JsValue): String = {
        Json.toJson(jobDao.getAllQualityJob()).toString
    }

    /**
     * Passes the decoded execution to the DAO and returns its result under "update".
     */
    def abortExecution(message: JsValue): String = {
        message.validate[JobExecution].fold(
            errors => {
                logUtil.error(s"Error validate Json to get execution :\n${JsError.toJson(errors).toString}")
                Json.obj("error" -> 400).toString
            },

            jobExecution => {
                Json.obj("update" -> jobExecutionDao.abortExecution(jobExecution)).toString()
            }
        )
    }

    /**
     * Returns a filtered table of job rows, newest first. Rows without a date sort as 0 ms and so
     * end up last. Search, forced loading and preview size are applied by SieauFilteredTableLine.
     */
    def getJobTable(message: JsValue): String = {
        message.validate[JobTableInput].fold(
            error => ErrorUtil.jsonError("Error from job table input : " + error.toString, 400),
            input => {
                val sqlResults = jobTableDao.getJobTable(input)
                    .sortBy(s => s.date.map(_.getMillis).getOrElse(0L)).reverse
                SieauFilteredTableLine.generateJson(sqlResults, input.searchValue, input.forceLoad, input.previewSize)
            }
        )
    }

    /**
     * Reads {"jobId": Long, "code": String} as a (jobId, code) tuple. addStationToJob and
     * removeStationFromJob share it.
     */
    val jobHasStationRead: Reads[(Long, String)] = (
        (JsPath \ "jobId").read[Long] and
            (JsPath \ "code").read[String]
        ).tupled

    def getJobsWithStation(message: JsValue): String = {
        message.validate(CommonReadUtil.codeReads).fold(
            error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
            code => {
                // Only the part of the code before the first "/" is searched, so "123/4" looks up
                // "123" and a code with no slash is used whole.
                Json.toJson(jobDao.getJobsWithStation(code.split("/", 1000)(0))).toString
        })
    }

    /**
     * Adds a station code to a job's stored parameters. Where the codes live depends on the job
     * type. Missing keys, an unknown job type or a job without a type throw, and the exception is
     * not caught here. The new code is put first, and an existing duplicate is not checked.
     */
    def addStationToJob(message: JsValue): String = {
        message.validate(jobHasStationRead).fold(
            error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
            jobHasStation => {
                jobDao.findId(jobHasStation._1) match {
                    case None =>
                        ErrorUtil.jsonError("Job not found", 404)
                    case Some(job) =>
                        val parameters = Json.parse(job.parameters.getOrElse("{}")).as[JsObject]

                        // For these three types the codes are a plain string array under
                        // "parameters", which is rewritten with the other top-level keys kept.
                        if(Seq("surfaceQualitometer", "hydro", "synop").contains(job.jobType.get)) {
                            val parametersParams = (parameters \ "parameters")
                                .asOpt[Seq[String]].getOrElse(throw new Exception("Can't find parameters"))
                            val newParametersParams = jobHasStation._2 +: parametersParams
                            val newParams = (parameters ++ Json.obj("parameters" -> newParametersParams)).toString()
                            jobDao.update(job.copy(parameters = Some(newParams)))
                        } else {
                            // Other types keep their filters as a JSON string in the first element
                            // of the "filters" array. That string is parsed, the code list is
                            // edited, and the result is serialized back.
                            val filtersStr = ((parameters \ "filters")
                                .getOrElse(throw new Exception("Can't get filters")) \ 0)
                                .getOrElse(throw new Exception("Can't get filters"))
                                .as[String]

                            val filters = Json.parse(filtersStr)
                            // ADES quality and piezometry jobs keep their codes under
                            // "stationCodes", and ERA5 jobs under "cities".
                            val key = job.jobType match {
                                case Some(JobType.WS_ADES_QUALITO) => "stationCodes"
                                case Some(JobType.WS_ADES_PIEZO) => "stationCodes"
                                case Some(JobType.ERA5) => "cities"
                                case _ => throw new Exception("Unhandled jobType")
                            }

                            val codes = (filters \ key).asOpt[Seq[String]]
                                .getOrElse(throw new Exception("Can't find station key : " + key))
                            val newFilters = filters.as[JsObject] ++ Json.obj(key -> Json.toJson(jobHasStation._2 +: codes))
                            // "filters" is written back as a one-element array holding the
                            // re-serialized filter object.
                            val newParams = (parameters ++ Json.obj("filters" -> Seq(newFilters.toString))).toString()
                            jobDao.update(job.copy(parameters = Some(newParams)))
                        }
                        Json.obj("update" -> 1).toString()
            }
        })
    }

    /**
     * Reverses addStationToJob using the same two layouts and the same exceptions. Every
     * occurrence of the code is removed, and a code that is absent leaves the list unchanged but
     * still rewrites the job.
     */
    def removeStationFromJob(message: JsValue): String = {
        message.validate(jobHasStationRead).fold(
            error => ErrorUtil.jsonError("Can't read code in Json : " + error.toString, 400),
            jobHasStation => {
                jobDao.findId(jobHasStation._1) match {
                    case None =>
                        ErrorUtil.jsonError("Job not found", 404)
                    case Some(job) =>
                        val parameters = Json.parse(job.parameters.getOrElse("{}")).as[JsObject]

                        if(Seq("surfaceQualitometer", "hydro", "synop").contains(job.jobType.get)) {
                            val parametersParams = (parameters \ "parameters")
                                .asOpt[Seq[String]].getOrElse(throw new Exception("Can't find parameters"))
                            val newParametersParams = parametersParams.filter(p => p != jobHasStation._2)
                            val newParams = (parameters ++ Json.obj("parameters" -> newParametersParams)).toString()
                            jobDao.update(job.copy(parameters = Some(newParams)))
                        } else {
                            val filtersStr = ((parameters \ "filters")
                                .getOrElse(throw new Exception("Can't get filters")) \ 0)
                                .getOrElse(throw new Exception("Can't get filters"))
                                .as[String]

                            val filters = Json.parse(filtersStr)
                            val key = job.jobType match {
                                case Some(JobType.WS_ADES_QUALITO) => "stationCodes"
                                case Some(JobType.WS_ADES_PIEZO) => "stationCodes"
                                case Some(JobType.ERA5) => "cities"
                                case _ => throw new Exception("Unhandled jobType")
                            }

                            val codes = (filters \ key).asOpt[Seq[String]]
                                .getOrElse(throw new Exception("Can't find station key : " + key))
                            // Filtering by inequality drops duplicates of the code as well. For
                            // example, ["A","B","A"] without "A" becomes ["B"].
                            val newFilters = filters.as[JsObject] ++ Json.obj(key -> Json.toJson(codes.filter(s => s != jobHasStation._2)))
                            val newParams = (parameters ++ Json.obj("filters" -> Seq(newFilters.toString))).toString()
                            jobDao.update(job.copy(parameters = Some(newParams)))
                        }
                        // The reply is always delete 1 once the job exists, even if the code was
                        // not in the list.
                        Json.obj("delete" -> 1).toString()
                }
            })
    }
}
