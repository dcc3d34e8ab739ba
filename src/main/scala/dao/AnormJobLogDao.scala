package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.JobLogDao
import model.JobLog
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json

class AnormJobLogDao @Inject()(implicit database: Database) extends JobLogDao {

  /**
    * Insert log in database.
    *
    * @param jobLog log to insert
    * @return Long : id of inserted log.
    */
  def insert(jobLog: JobLog): Option[Long] = {
    database.withConnection { implicit c =>
      // A log without a date is stamped with the current time at insert.
      val logDate = jobLog.date match {
        case Some(d) => d.toDate
        case None => DateTime.now().toDate
      }
      // executeInsert returns the generated key, or None when the driver returns none.
      SQL"""
             INSERT INTO jobs_journal (commentaire, valeur, execution_timestamp, station, job_execution_id, nomfichier)
             VALUES (${jobLog.status}, ${jobLog.value}, $logDate, ${jobLog.station}, ${jobLog.jobExecutionId}, ${jobLog.fileName})
         """.executeInsert()
    }
  }

  /**
    * Delete logs with specified job_execution id in database.
    *
    * @param jobExecutionId id of job execution to delete
    * @return boolean : true if no error.
    */
  def deleteByJobExecutionId(jobExecutionId: Long): Boolean = {
    database.withConnection { implicit c =>
      val nbRowsDeleted: Int = SQL"delete from jobs_journal where job_execution_id=$jobExecutionId".executeUpdate()
      // Deleting zero rows still returns true; a database error escapes as an exception rather
      // than as false.
      nbRowsDeleted >= 0
    }
  }

  /**
    * Gets logs by job execution id
    *
    * @param jobExecutionId id of jobExecution
    * @return List of jobLog.
    */
  override def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog] = {
    database.withConnection { implicit c => getByJobExecutionIdWC(jobExecutionId) }
  }

  /**
    * Gets logs by job execution id
    *
    * @param jobExecutionId id of jobExecution
    * @param c              connection to use
    * @return List of jobLog.
    */
  override def getByJobExecutionIdWC(jobExecutionId: Long)(implicit c: java.sql.Connection): Seq[JobLog] = {
    // Runs on the caller's connection, so it can share that caller's transaction;
    // getByJobExecutionId borrows a fresh one.
    SQL"Select * from jobs_journal where job_execution_id=$jobExecutionId".as(JobLog.parser.*)
  }

  /**
    * Get all log status for a execution job.
    *
    * @param jobExecutionId id of execution job
    * @return list of log status
    */
  override def getExecutionAllStatus(jobExecutionId: Long): Seq[String] = {
    database.withConnection { implicit c => getExecutionAllStatusWC(jobExecutionId) }
  }

  /**
    * Get all log status for a execution job.
    *
    * @param jobExecutionId id of execution job
    * @param c              connection to use
    * @return list of log status
    */
  override def getExecutionAllStatusWC(jobExecutionId: Long)(implicit c: java.sql.Connection): Seq[String] = {
    // Distinct, so each status appears once however many logs carry it.
    SQL"Select distinct commentaire from jobs_journal where job_execution_id=$jobExecutionId".as(scalar[String].*)
  }

  def getLogsByExecutionIds(jobExecutionIds: Seq[Long]): Seq[JobLog] = {
    database.withConnection { implicit c =>
      // ids are passed as a single JSON array parameter and expanded in SQL
      val ids = Json.toJson(jobExecutionIds).toString
      // Postgres json_array_elements_text yields text values, so job_execution_id is cast to text
      // to be compared with them; for Seq(3, 7) the parameter is "[3,7]", and an empty Seq sends
      // "[]" and returns no rows.
      SQL"""
                 SELECT * FROM jobs_journal
                 WHERE job_execution_id::text IN (
                        SELECT * FROM
                        json_array_elements_text($ids::json))
               """.as(JobLog.parser.*)
    }
  }
}
