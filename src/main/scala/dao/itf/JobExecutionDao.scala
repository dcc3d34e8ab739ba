package dao.itf

import com.google.inject.ImplementedBy
import model.JobExecution
import dao.AnormJobExecutionDao
import org.joda.time.DateTime
import domain.JobExecutionOutput
import java.sql.Connection

/**
 *
 * Job's execution model Dao
 *
 */
@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {

  /**
   * Get job's execution list
   * @param jobId Aimed Job's id
   * @param limit Number aimed of returned execution
   * @return List of job's execution ( maybe be empty )
   */
  def getByJobId(jobId: Long, limit: Option[Int] = None): Seq[JobExecution]

  /**
   * Get a job execution's by its id.
   * @param jobExecutionId Aimed JobExecution's id
   * @return Looked for JobExecution if it exists.
   */
  def get(jobExecutionId: Long): Option[JobExecution]

  /**
   * Insert a JobExecution
   */
  def insert(jobExecution: JobExecution): Option[Long]

  /**
   * Order of aborting execution
   */

  def abortExecution(jobExecution: JobExecution): Int

  /**
   * Update stationComplete value of a given JobExecution.
   */
  def updateStationComplete(jobExecution: JobExecution): Int

  /**
   * Update an execution.
   */
  def update(jobExecution: JobExecution)

  /**
   * Get an execution from its Id
   */
  def getById(jobExecutionId: Long): Option[JobExecution]

  /**
   * Delete all job executions belonging to given Job.
   */
  def deleteByJobId(jobId: Long): Boolean

  /**
   * Get all running execution.
   */
  def getRunningExecutions(jobId: Long): Seq[JobExecution]

  /**
   * Get all quality executions
   */
  def getAllQualityExecutions(name: String, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[JobExecutionOutput]

  /**
   * Get all JobExecution from a sequence of JobID
   */
  def getJobsById(jobIds: Seq[Long], limit: Option[Int] = None, excludeEmpty: Option[Boolean] = None): Seq[JobExecution]

  /**
   * Get the given JobsID Executions' Number.
   */
  def getNbExecutions(jobId: Long): Int

  /**
   * Check if an execution is finished.
   */
  def executionIsFinished(jobExecutionId: Long): Option[Int]

  /**
   * Get all jobExecution ids from jobId, without setting connection
   */
  def getExecutionIdsWC(jobId: Long)(implicit c: Connection): Seq[Long]
}
