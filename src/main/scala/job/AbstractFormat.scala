package job

import dao.itf.JobExecutionDao
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import model.{Job, JobExecution}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._

/** Runs one execution of a job: an execution row, then the job's parameters sent to the engine that does the work. */
object AbstractFormat extends Producer {

  def execute(id: Long, job: Job)(implicit database: Database, jobExecutionDao: JobExecutionDao, logUtil: LogUtil): Option[Long] =
    execute(id, job, jobExecutionDao)

  def execute(id: Long, job: Job, jobExecutionDao: JobExecutionDao)(implicit logUtil: LogUtil): Option[Long] = {
    val executionId = jobExecutionDao.insert(JobExecution(0, DateTime.now, id))
    executionId.foreach(executionId =>
      Json.parse(job.parameters.getOrElse("{}")).validate[JobParameters].fold(
        error => logUtil.error(s"Cannot get parameters for job $id : $error"),
        parameters => sendTopic(parameters.routingKey, Json.toJson(parameters.copy(executionId = executionId)).toString)
      ))
    executionId
  }
}
