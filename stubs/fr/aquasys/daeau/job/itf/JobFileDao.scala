/*
 * Lists a job's files as JSON objects of execution id and name, in id order.
 */
package fr.aquasys.daeau.job.itf

// Stand-in for the maker's shared data library: the files a job's executions brought in.

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

@ImplementedBy(classOf[AnormJobFileDao])
trait JobFileDao {
  def getFiles(jobId: Long): JsValue
}

class AnormJobFileDao @Inject()(database: Database) extends JobFileDao {
  override def getFiles(jobId: Long): JsValue = database.withConnection { implicit c =>
    Json.toJson(SQL"SELECT jobexecutionid, name FROM jobs_execution_files WHERE jobid = $jobId ORDER BY id"
      .as((long("jobexecutionid") ~ str("name")).map { case e ~ n => Json.obj("jobExecutionId" -> e, "name" -> n) }.*))
  }
}
