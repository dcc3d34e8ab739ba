/*
 * Keeps cron-scheduled runs of AbstractFormat.execute, keyed by job id. Inserting schedules a job,
 * deleting stops and forgets it, and updating replaces it. Each method locks the object, and the
 * lock is reentrant, so update can call the other two.
 */
package util

import cronish.Cron
import cronish.dsl._
import dao.itf.JobExecutionDao
import fr.aquasys.rabbitmq.api.LogUtil
import fr.aquasys.rabbitmq.util.{LogUtil => RabbitLogUtil}
import job.AbstractFormat
import model.Job
import play.api.db.Database

import scala.util.Try

object ScheduledJobs {

  /**
   * Holds only jobs whose cron had exactly seven space-separated fields.
   */
  private var jobs = Map[Long, cronish.dsl.Scheduled]()

  def insert(id : Long, job: Job)(implicit database: Database, jobExecutionDao: JobExecutionDao, logUtil : RabbitLogUtil) = synchronized {
    if(job.cron.nonEmpty) {
      val split = job.cron.get.split(" ")
      // Only seven-field cron expressions are scheduled
      if(split.nonEmpty && split.length == 7){
        val scheduled: Scheduled = task {
          AbstractFormat.execute(id, job)
        } runs (Cron(split(0), split(1), split(2), split(3), split(4), split(5), split(6)))
        jobs += (id -> scheduled)
      }
    }
  }

  def delete(id : Long) = synchronized {
    // A missing id makes the map lookup throw, which Try turns into None.
    Try(jobs(id)).toOption match {
      case Some(scheduled) =>
        scheduled.stop()
        jobs -= id
      case None => LogUtil.info("No job found for id : " + id)
    }
  }

  def update(job: Job)(implicit database: Database, jobExecutionDao: JobExecutionDao, logUtil : RabbitLogUtil): Unit = synchronized {
    job.cron match {
      case Some(cron) =>
        delete(job.id)
        // The lock stays held during this pause, so other calls wait.
        Thread.sleep(500)
        insert(job.id, job)
      // Without a cron the job is only unscheduled, never rescheduled.
      case None => delete(job.id)
    }
  }

}
