/*
 * Reads and writes rows of the jobs_execution table with Anorm, each method opening its own
 * connection from the injected Play Database, except getExecutionIdsWC, which uses a connection
 * the caller supplies. An execution is inserted without a status, and a null codestatut is what
 * getRunningExecutions treats as still running. It is later closed either by
 * updateStationComplete, which turns the execution's log states into a numeric code and stores it
 * with the elapsed seconds, or by abortExecution, which stores code 3. executionIsFinished lets an
 * existing final state (set duration, or code 7) take precedence over the computed one.
 * getAllQualityExecutions enriches each matching execution with counts fetched through the
 * injected job-model DAO.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.itf.{JobExecutionDao, JobLogDao}
import domain.JobExecutionOutput
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import model.JobExecution
import org.joda.time.{DateTime, Seconds}
import play.api.db.Database

class AnormJobExecutionDao @Inject()(implicit database: Database, jobLogDao: JobLogDao, logUtil: LogUtil,
                                     jobExecutionDao: fr.aquasys.daeau.job.itf.JobExecutionDao)
  extends JobExecutionDao {

  /**
   * Shared select list whose column order and names must match what JobExecution.parser reads; it
   * is spliced in raw with #$.
   */
  val columns = "id, execution_timestamp, job_id,duration, codestatut"

  def insert(jobExecution: JobExecution): Option[Long] = {
    database.withConnection { implicit c =>
      SQL"""
                INSERT INTO jobs_execution (execution_timestamp, duration, codestatut, job_id)
                VALUES (${jobExecution.date.toDate}, ${jobExecution.duration}, ${jobExecution.statusCode}, ${jobExecution.jobId})
            """.executeInsert()
    }
  }

  /**
   * Returns the code computed from the logs, even when a code already found by executionIsFinished
   * is the one written to the row.
   */
  def updateStationComplete(jobExecution: JobExecution): Int = {
    database.withTransaction{ implicit c =>
      val executionLogs = jobLogDao.getExecutionAllStatusWC(jobExecution.id)
      val status = executionIsFinished(jobExecution.id)

      // The first matching case wins, so the order sets priority: logs holding WARNING and SUCCESS
      // give 2, and any ABORTED gives 3 whatever else is present. No logs at all gives 5.
      val statusCode: Int = executionLogs match {
        case l if l.isEmpty => 5
        case l if l.contains(JobState.ABORTED) => 3
        case l if l.contains(JobState.ERROR) => 0
        case l if l.contains(JobState.WARNING) => 2
        case l if l.contains(JobState.SUCCESS) => 1
        case l if l.contains(JobState.NOTHING_TO_DO) => 4
        case _ => 6
      }

      // Duration is whole seconds from the execution date to now, so a start 90.7 s ago stores 90.
      update(jobExecution.copy(duration = Some(Seconds.secondsBetween(jobExecution.date, new DateTime()).getSeconds),
        statusCode = Some(status.getOrElse(statusCode))))
      statusCode
    }
  }

  def update(jobExecution: JobExecution) {
    database.withConnection { implicit c =>
      SQL"""
                UPDATE jobs_execution set execution_timestamp=${jobExecution.date.toDate},
                duration=${jobExecution.duration}, codestatut=${jobExecution.statusCode} where id=${jobExecution.id}
            """.executeUpdate()
    }
  }

  /**
    * Return the final status code if the job execution is finished. If this is not the case, return None.
    */
  override def executionIsFinished(jobExecutionId: Long) : Option[Int] =
    database.withConnection { implicit c =>
      val res1 = SQL"""SELECT id from jobs_execution WHERE id=$jobExecutionId AND duration IS NOT NULL""".as(scalar[Int].singleOpt)
      // A set duration is checked first, so a finished row reports 3 even if its stored code is 7.
      if(res1.isDefined)
        Some(3)
      else {
        val res2 = SQL"""SELECT id from jobs_execution WHERE id=$jobExecutionId AND codestatut=7""".as(scalar[Int].singleOpt)
        if(res2.isDefined)
          Some(7)
        else
          None
      }
    }

  def getById(jobExecutionId: Long): Option[JobExecution] = {
    database.withConnection { implicit c =>
      SQL"Select #$columns from jobs_execution where id=$jobExecutionId LIMIT 1".as(JobExecution.parser.singleOpt)
    }
  }

  def getByJobId(jobId: Long, limit: Option[Int] = None): Seq[JobExecution] = {
    database.withConnection { implicit c =>
      // The limit is appended as literal SQL text after the ordering, so with limit 5 only the
      // five highest ids are returned.
      val req = limit.map(l => s" LIMIT $l").getOrElse("")
      SQL"Select #$columns from jobs_execution where job_id=$jobId order by id desc #$req".as(JobExecution.parser.*)
    }
  }

  override def getExecutionIdsWC(jobId: Long)(implicit c: java.sql.Connection): Seq[Long] = {
    SQL"SELECT id from jobs_execution where job_id=$jobId".as(scalar[Long].*)
  }

  def getJobsById(jobIds: Seq[Long], limit: Option[Int] = None, excludeEmpty: Option[Boolean] = None): Seq[JobExecution] = {
    database.withConnection { implicit c =>
      // An empty id list returns at once, since "IN ()" would not be valid SQL.
      if(jobIds.isEmpty) {
        Seq()
      }else{
        val where = s"WHERE job_id IN (${jobIds.map(_.toInt).mkString(",")}) "
        val request = limit.map(l => s"LIMIT $l").getOrElse("")

        // Only with Some(true): joins the journal, drops codes 3, 4, 5 and 7, and keeps executions
        // with at least one journal row; max() on each column is needed because rows are grouped
        // by execution id.
        if (excludeEmpty.contains(true)) {
          val whereGroup = s"WHERE e.job_id IN (${jobIds.map(_.toInt).mkString(",")}) "
          SQL"""
                        select e.id, max(e.execution_timestamp) execution_timestamp, max(e.job_id) job_id, max(e.duration) duration,
                        max(e.codestatut) codestatut from jobs_execution e, jobs_journal l
                        #$whereGroup AND e.id = l.job_execution_id and e.codestatut NOT IN (3, 4, 5, 7) group by e.id having count(l.*) > 0 order by e.id desc #$request
               """.as(JobExecution.parser.*)
        }else {
          SQL"""
                 SELECT #$columns FROM jobs_execution #$where ORDER BY id DESC #$request
               """.as(JobExecution.parser.*)
        }
      }
    }
  }

  override def getNbExecutions(jobId: Long): Int = {
    database.withConnection { implicit c =>
      SQL"SELECT count(*) FROM jobs_execution WHERE job_id =$jobId".as(scalar[Int].single)
    }
  }

  def deleteByJobId(jobId: Long): Boolean = {
    database.withConnection { implicit c =>
      SQL"delete from jobs_execution where job_id=$jobId".executeUpdate() > 0
    }
  }

  def get(jobExecutionId: Long): Option[JobExecution] = {
    database.withConnection { implicit c =>
      SQL"SELECT #$columns from jobs_execution where id=$jobExecutionId".as(JobExecution.parser.singleOpt)
    }
  }

  def getRunningExecutions(jobId: Long): Seq[JobExecution] = {
    database.withConnection { implicit c =>
      // A null codestatut marks an execution not yet closed by an update or an abort.
      SQL"SELECT * FROM jobs_execution WHERE job_id=$jobId AND codestatut IS NULL".as(JobExecution.parser.*)
    }
  }

  /**
    * Abort job execution.
    * Numeric code equivalence:
    * 0: Error
    * 1: Success
    * 2: Warning
    * 3: Aborted
    * 4: Nothing to do
    **/
  override def abortExecution(jobExecution: JobExecution) : Int = {
    database.withConnection { implicit c =>
    // Elapsed seconds from the recorded start to now; the method returns the updated row count, 0
    // if the id is absent.
    val duration = Seconds.secondsBetween(jobExecution.date, new DateTime()).getSeconds

    SQL"UPDATE jobs_execution set duration=$duration, codestatut=3 where id=${jobExecution.id}".executeUpdate()
    }
  }

  override def getAllQualityExecutions(name: String, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[JobExecutionOutput] = {
    database.withConnection { implicit c =>
      val jobExec = SQL"""
            select e.id, e.execution_timestamp, e.job_id,duration, e.codestatut
            from jobs j
                left join jobs_execution e on (j.id = e.job_id)
            where nom notnull
                and nom = $name
                and e.execution_timestamp >= coalesce(${startDate.map(_.toDate)}, e.execution_timestamp)
                and e.execution_timestamp <= coalesce(${endDate.map(_.toDate)}, e.execution_timestamp)
                and (
                    job_type in ('aquasysPivEau',
                                 'wsAdesQualito',
                                 'importQuesu',
                                 'importQesout',
                                 'importEdiLabo',
                                 'surfaceQualitometer')
                    or e.id in (select jobexecutionid from qualitometres_points_operations where jobexecutionid is not null)
                ) and e.id is not null
        """.as(JobExecution.parser.*)

      // Every execution costs several further queries; the qualitometer code is fetched once and
      // reused for both the analysis and parameter counts, and the fourth output argument is
      // always empty.
      jobExec.map{exec =>
        val stationsCount = jobExecutionDao.countStationWC(exec.id)
        val operationsCount = jobExecutionDao.countOperationWC(exec.id)
        val qualito = jobExecutionDao.getQualitometerCode(exec.id)
        val analysisCount = jobExecutionDao.countAnalyseWC(qualito, exec.id)
        val parametersCount = jobExecutionDao.countParameterWC(qualito, exec.id)
        val errorsCount = jobExecutionDao.getErrorWC(exec.id)
        val warningsCount = jobExecutionDao.getWarningWC(exec.id)
        JobExecutionOutput.toOutput(exec, errorsCount, warningsCount, Seq(), stationsCount, operationsCount, analysisCount, parametersCount)
      }
    }
  }
}
