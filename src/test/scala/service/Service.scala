/*
 * Shared test helpers built on one application for the whole run. rpc and topic reach the service
 * through the broker, and sql and count read the database directly. createJob, addExecution and
 * addLog build the fixtures. Each test calls reset first, which stops leftover schedules, then
 * empties and reseeds the tables. eventually polls for effects that arrive later.
 */
package service

import anorm._
import cronish.dsl.Scheduled
import fr.aquasys.rabbitmq.api.Broker
import fr.aquasys.rabbitmq.api.constant.JobRouting
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

/** The service as Play builds it from the real settings and Module, reached through the broker. */
object Service {
  lazy val app: play.api.Application = new GuiceApplicationBuilder().build()
  lazy val db: Database = app.injector.instanceOf[Database]

  def rpc(key: String, message: JsValue): JsValue = {
    // Evaluating the lazy app starts the service, whose controllers are bound eagerly, before the
    // message goes out.
    app
    // Waits up to 60 seconds for the reply, then parses it as JSON.
    Json.parse(Await.result(Broker.call(key, message.toString), 60.seconds))
  }

  def topic(key: String, message: JsValue): Unit = { app; Broker.publish(key, message.toString) }

  /** Empties the tables and stops the schedules a test left. */
  def reset(): Unit = {
    app
    Scheduled.active.foreach(_.stop())
    db.withConnection { implicit c =>
      // RESTART IDENTITY resets the sequences, so ids start at 1 in each test; the tests that
      // expect consecutive ids depend on this.
      SQL"""TRUNCATE jobs, jobs_execution, jobs_journal, jobs_execution_files, users, parametres,
            qualitometres_points_operations, qualitometres_points_analyses, qesout_journal RESTART IDENTITY""".execute()
      // Seeds two ordinary users and one admin.
      SQL"INSERT INTO users (login, admin, metadata) VALUES ('alice', '0', NULL), ('bob', '0', NULL), ('admin', '1', NULL)".execute()
    }
  }

  def sql[T](run: java.sql.Connection => T): T = db.withConnection(run)

  /**
   * The table name is spliced into the SQL text with #$ because an identifier can't be a bound
   * parameter.
   */
  def count(table: String): Int = sql { implicit c => SQL"SELECT count(*) FROM #$table".as(SqlParser.scalar[Int].single) }

  /** Creates a job through the service and returns its id. */
  def createJob(name: String, user: String = "alice", jobType: String = "seqeau", parameters: JsValue = Json.obj(),
                cron: Option[String] = None): Long =
    (rpc(JobRouting.JOB_CREATED, Json.obj("name" -> name, "user" -> user, "jobType" -> jobType,
      "parameters" -> parameters, "cron" -> cron)) \ "id").as[Long]

  /**
   * The date string is cast to timestamp in SQL, and the generated execution id is returned.
   */
  def addExecution(jobId: Long, statusCode: Option[Int] = None, date: String = "2020-01-01 10:00"): Long = sql { implicit c =>
    SQL"""INSERT INTO jobs_execution (execution_timestamp, job_id, codestatut)
          VALUES (${date}::timestamp, $jobId, $statusCode)""".executeInsert(SqlParser.scalar[Long].single)
  }

  def addLog(executionId: Long, status: String, value: String = "", station: Option[String] = None): Unit = sql { implicit c =>
    SQL"""INSERT INTO jobs_journal (commentaire, valeur, execution_timestamp, station, job_execution_id)
          VALUES ($status, $value, now(), $station, $executionId)""".execute()
  }

  def eventually[T](condition: => Option[T]): T = {
    // Polls every 100 ms for up to 15 seconds, then throws AssertionError.
    val end = System.currentTimeMillis + 15000
    var result = condition
    while (result.isEmpty && System.currentTimeMillis < end) { Thread.sleep(100); result = condition }
    result.getOrElse(throw new AssertionError("condition not met in time"))
  }

  /** A queue bound on the exchange, to see what the service publishes. */
  class Listener(keys: String*) {
    private val channel = Broker.channel()
    /**
     * queueDeclare with no arguments makes a server-named, exclusive, auto-delete queue that lives
     * only as long as its connection.
     */
    private val queue = channel.queueDeclare().getQueue
    keys.foreach(channel.queueBind(queue, Broker.EXCHANGE, _))

    /**
     * basicGet acknowledges on read and returns null when the queue is empty; Option turns that
     * into None, so eventually keeps polling.
     */
    def next(): (String, JsValue) = eventually(Option(channel.basicGet(queue, true))
      .map(r => r.getEnvelope.getRoutingKey -> Json.parse(new String(r.getBody, "UTF-8"))))

    def close(): Unit = channel.close()
  }
}
