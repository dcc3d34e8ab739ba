/*
 * Anorm-backed storage for job rows in the jobs table. Each method borrows a connection from the
 * injected Play Database and maps result rows through Job.parser. Reads filter by id, login, name,
 * type or parameter text, and writes stamp datemaj with the current time. Deletion removes
 * journal, execution-file and execution rows before the job row inside one transaction, using the
 * injected execution DAO to list the execution ids.
 */
package dao

import javax.inject.Inject
import anorm._
import dao.itf.{JobDao, JobExecutionDao}
import model.Job
import org.joda.time.DateTime
import play.api.db.Database

class AnormJobDao @Inject()(implicit database: Database, jobExecutionDao: JobExecutionDao) extends JobDao {

  /**
   * executeInsert returns the generated key of the new row, or None when the driver reports no
   * key.
   */
  override def insert(job: Job): Option[Long] = {
    database.withConnection { implicit c =>
      SQL"""
                INSERT INTO jobs(nom, description, planification, login, parametres, job_type, datemaj)
                VALUES(${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters}, ${job.jobType}, ${new DateTime().toDate})
            """.executeInsert()

    }
  }

  /**
   * Rows are matched only on job.id, and login is rewritten along with the other columns. If the
   * id is absent, nothing changes.
   */
  override def update(job: Job): Unit = {
    database.withConnection { implicit c =>
      SQL"""
                UPDATE jobs
                SET (nom, description, planification, login, parametres, job_type, datemaj) = (${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters}, ${job.jobType}, ${new DateTime().toDate})
                WHERE id=${job.id}
            """.execute()
    }
  }

  /**
   * Child rows are deleted first so that no execution or journal entry outlives its job. The login
   * argument is not used in any query. The Int returned is the count from the final jobs delete,
   * so it is 1 or 0.
   */
  override def delete(id: Long, login: String): Int = {
   database.withTransaction { implicit c =>
     val executionIds: Seq[Long] = jobExecutionDao.getExecutionIdsWC(id)
     // On efface par paquet de 30 000
     executionIds.grouped(30000).foreach { group =>
       SQL"DELETE FROM jobs_journal WHERE job_execution_id IN($group)".executeUpdate()
     }
     SQL"DELETE FROM jobs_execution_files WHERE jobid = $id".executeUpdate()
     SQL"DELETE FROM jobs_execution WHERE job_id = $id".executeUpdate()
     SQL"""DELETE from jobs where id=$id""".executeUpdate()
    }
  }

  /**
   * singleOpt gives None when no row matches and fails when more than one does.
   */
  override def find(id: Long, login: String): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id and login=$login".as(Job.parser.singleOpt)
    }
  }
  override def find(id: Long): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id".as(Job.parser.singleOpt)
    }
  }

  override def find(login: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where login=$login".as(Job.parser.*)
    }
  }

  override def findByType(jobType: String, login: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM jobs WHERE login=$login AND job_type=$jobType""".as(Job.parser.*)
    }
  }

  override def getAll(): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs".as(Job.parser.*)
    }
  }

  override def getAllByType(jobType: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM jobs WHERE job_type=$jobType""".as(Job.parser.*)
    }
  }

  override def findId(id: Long): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id".as(Job.parser.singleOpt)
    }
  }

  /**
   * The same singleOpt rule applies, so two jobs sharing a name under one login make this call
   * fail.
   */
  override def find(name: String, login: String): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where nom=$name and login=$login".as(Job.parser.singleOpt)
    }
  }

  //On récupère tous les jobs susceptibles d'être qualitométriques
  //ceux dont le job_type est dans la liste ou ceux qui ont déjà été utilisés par un import qualito
  //Attention, il faudra surement maintenir c'est liste à jour si on crée d'autres imports qualito
 override def getAllQualityJob(): Seq[Job] = {
   database.withConnection { implicit c =>
     // The left join keeps jobs with no executions, and distinct collapses jobs with many
     // executions to one row each. The nom notnull test drops unnamed jobs.
     SQL"""
                select distinct j.*
                from jobs j
                         left join jobs_execution e on (j.id = e.job_id)
                where nom notnull
                    and (
                        job_type in ('aquasysPivEau',
                                     'wsAdesQualito',
                                     'importQuesu',
                                     'importQesout',
                                     'importEdilabo',
                                     'surfaceQualitometer',
                                     'ddassdistri')
                        or e.id in (select distinct jobexecutionid from qualitometres_points_operations where jobexecutionid is not null)
                    )
            """.as(Job.parser.*)

   }
  }

 /**
  * This is a substring match on the raw parameters text, so station "12" also matches parameters
  * containing "123". A % or _ inside station acts as a wildcard.
  */
 override def getJobsWithStation(station: String): Seq[Job] = {
   database.withConnection { implicit c =>
     SQL"""
             select * from jobs WHERE parametres like ${s"%$station%"}
           """.as(Job.parser.*)
   }

 }

}
