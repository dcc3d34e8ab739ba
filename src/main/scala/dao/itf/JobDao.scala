package dao.itf

import com.google.inject.ImplementedBy
import model.Job
import dao.AnormJobDao

/**
 *
 * Job's model Dao
 *
 */
@ImplementedBy(classOf[AnormJobDao])
trait JobDao {
  /**
   * Add a Job
   */
  def insert(job: Job): Option[Long]

  /**
   * Delete a Job
   * @param id Job's id to delete
   * @param login User's login
   */
  def delete(id: Long, login: String): Int

  /**
   * Look for a Job from its id and user's login
   * @param id Job's id to find
   * @param login User's login
   */
  def find(id: Long, login: String): Option[Job]

  /**
   * Look for a job with id
   */
  def find(id: Long): Option[Job]

  /**
   * Look for a Job from its name and user's login
   */
  def find(name: String, login: String): Option[Job]

  /**
   * Look for every Job belonging to a user from its login
   */
  def find(login: String): Seq[Job]

  /**
   * Look for every Job with a aimed Job Type belonging to a user from its login
   */
  def findByType(jobType: String, login: String): Seq[Job]

  /**
   * Look for a Job from its id
   * @param id Job's id to find
   */
  def findId(id: Long): Option[Job]

  /**
   * Update a Job
   */
  def update(job: Job)

  /**
   * List every Job
   */
  def getAll(): Seq[Job]

  /**
   * List every Job with a aimed JobType
   */
  def getAllByType(jobType: String): Seq[Job]

  /**
   * Get all Quality Jobs
   */
  def getAllQualityJob(): Seq[Job]
  
  
  
  /**
   * Get All Jobs with said Station
   */  
  def getJobsWithStation(station:String):Seq[Job]
}
