package util

import cronish.dsl.Scheduled
import dao.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class OnStartupModule @Inject()(implicit jobDao: JobDao, database: Database, logUtil: LogUtil,
                                jobExecutionDao: JobExecutionDao) {
  // stop any schedules still running before rescheduling the jobs with a cron
  Scheduled.active.foreach(_.stop())
  // Half-second pause between stopping the old schedules and inserting new ones.
  Thread.sleep(500)

  // Only jobs with a cron are scheduled, each under its id.
  jobDao.getAll().filter(_.cron.isDefined).foreach(job =>
    ScheduledJobs.insert(job.id, job)
  )
}
