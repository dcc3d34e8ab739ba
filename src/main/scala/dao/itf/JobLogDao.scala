package dao.itf

import com.google.inject.ImplementedBy
import model.JobLog
import dao.AnormJobLogDao
import java.sql.Connection

/**
 *
 * Job's log model Dao
 *
 */
@ImplementedBy(classOf[AnormJobLogDao])
trait JobLogDao {

  /**
   * Insert a JobLog
   */
  def insert(jobLog: JobLog): Option[Long]

  /**
   * Delete JobLog belonging to given JobExecution's ID.
   */
  def deleteByJobExecutionId(jobExecutionId: Long): Boolean

  /**
   * Get JobLog belonging to JobExecution ID
   * @param jobExecutionId aimed JobExecution's id
   * @return List of JobLog
   */
  def getByJobExecutionId(jobExecutionId: Long): Seq[JobLog]

  /**
   * Get JobLog belonging to JobExecution ID, without setting connection
   * @param jobExecutionId aimed JobExecution's id
   * @return List of JobLog
   */
  def getByJobExecutionIdWC(jobExecutionId: Long)(implicit c: Connection): Seq[JobLog]

  /**
   * Get JobLog status belonging to JobExecution ID
   * @param jobExecutionId aimed JobExecution's id
   * @return List of JobLog status
   */
  def getExecutionAllStatus(jobExecutionId: Long): Seq[String]

  /**
   * Get JobLog status belonging to JobExecution ID , without setting connection
   * @param jobExecutionId aimed JobExecution's id
   * @return List of JobLog status
   */
  def getExecutionAllStatusWC(jobExecutionId: Long)(implicit c: Connection): Seq[String]

  /**
   * Get JobLogs belonging to JobExecutions
   * @param jobExecutionIds aimed JobExecutions' id
   * @return List of JobLog
   */
  def getLogsByExecutionIds(jobExecutionIds: Seq[Long]): Seq[JobLog]

}
