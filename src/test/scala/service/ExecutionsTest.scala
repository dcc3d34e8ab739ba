/*
 * Tests the execution and journal routes end to end through the broker, against tables emptied and
 * reseeded before each test. rpc calls wait for the answer. The effects of topic messages are
 * checked afterwards by reading the tables directly. Listener queues take the place of the engine
 * and of the mail and SSE consumers, so the tests can read what the service publishes.
 */
package service

import anorm._
import engine.IntegrationEngine
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.api.constant.{MailRouting, SSERouting}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import service.Service._

class ExecutionsTest {
  @Before def setUp(): Unit = reset()

  /**
   * single fails the test if the execution row is absent.
   */
  private def statusCode(execution: Long): Option[Int] =
    sql { implicit c => SQL"SELECT codestatut FROM jobs_execution WHERE id = $execution".as(SqlParser.get[Option[Int]]("codestatut").single) }

  private def executionsOf(jobId: Long): Seq[Long] =
    sql { implicit c => SQL"SELECT id FROM jobs_execution WHERE job_id = $jobId".as(SqlParser.scalar[Long].*) }

  @Test def executeByRpcAndTopicPublishesParameters(): Unit = {
    val id = createJob("import", parameters = Json.obj("path" -> "/data"))
    // Bound to the routing key the service derives for the seqeau type, so it receives the
    // parameters sent to the engine.
    val engine = new Listener("integration.seqeau")
    val execution = (rpc(JOB_EXECUTE_RPC, Json.obj("id" -> id, "user" -> "alice")) \ "execution").as[Long]
    assertEquals(Seq(execution), executionsOf(id))
    val (_, sent) = engine.next()
    // The message carries the new execution id, the stored path and the jobType added at creation.
    assertEquals((execution, "/data", "seqeau"), ((sent \ "executionId").as[Long], (sent \ "path").as[String], (sent \ "jobType").as[String]))

    // A topic send has no answer, so the second run is seen through the engine message. Ids
    // restart at each reset, so its id is the first plus one.
    topic(JOB_EXECUTE, Json.obj("id" -> id, "user" -> "alice"))
    assertEquals(execution + 1, (engine.next()._2 \ "executionId").as[Long])
    assertEquals(2, executionsOf(id).size)
    engine.close()
  }

  @Test def executeManuallyReturnsEngineAnswerAndClearsLogs(): Unit = {
    val engine = new IntegrationEngine
    try {
      // The answer carries the execution id and an empty measures array. The execution is stored
      // under job id -1, and the journal is left empty.
      val answer = rpc(JOB_EXECUTE_MANUALLY, Json.obj("jobType" -> "seqeau", "parameters" -> Seq("S1")))
      val execution = (answer \ "jobExecutionId").as[Long]
      assertEquals(Json.arr(), (answer \ "measures").get)
      assertEquals(Seq(execution), executionsOf(-1))
      assertEquals(0, count("jobs_journal"))
    } finally engine.close()
  }

  @Test def abortMarksExecutionAborted(): Unit = {
    val id = createJob("import")
    val execution = addExecution(id)
    // The execution is read back through the service and sent unchanged as the abort message;
    // status code 3 then marks it aborted.
    val read = rpc(JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> id)).as[JsArray].value.head
    assertEquals(Json.obj("update" -> 1), rpc(JOB_EXECUTION_ABORT, read))
    assertEquals(Some(3), statusCode(execution))
  }

  @Test def runningExecutionsNeedAKnownUser(): Unit = {
    val id = createJob("import")
    // An execution with status code 1 is not running; the one with no code is.
    addExecution(id, Some(1))
    val running = addExecution(id)
    // A seeded user who does not own the job still reads its running executions. An unknown login
    // gets 403.
    assertEquals(Seq(running), (rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "bob")) \\ "id").map(_.as[Long]))
    assertEquals(Json.obj("error" -> 403), rpc(JOB_EXECUTION_RUNNING_READ, Json.obj("id" -> id, "user" -> "nobody")))
  }

  @Test def executionsOfAJobWithLimit(): Unit = {
    val id = createJob("import")
    val executions = (1 to 3).map(_ => addExecution(id))
    // Executions come newest first, so a limit of 2 gives the last two created, in reverse order.
    assertEquals(executions.reverse.take(2), (rpc(JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> id, "limit" -> 2)) \\ "id").map(_.as[Long]))
    assertEquals(3, rpc(JOB_EXECUTION_ALL_READ, Json.obj("jobId" -> id)).as[JsArray].value.size)
  }

  @Test def allLogsOfAnExecution(): Unit = {
    val id = createJob("import")
    val execution = addExecution(id)
    addLog(execution, "warning", "late")
    // A line on another execution of the same job must not appear.
    addLog(addExecution(id), "error")
    assertEquals(Seq("late"), (rpc(JOB_LOG_ALL_READ, Json.obj("executionId" -> execution)) \\ "value").map(_.as[String]))
  }

  @Test def logCreatedByTopic(): Unit = {
    topic(JOB_LOG_CREATED, Json.obj("executionId" -> 4, "comment" -> "error", "value" -> "bad", "station" -> "S1", "date" -> 0))
    // The row is written after the topic is handled, so it is polled until it exists.
    val (value, station) = eventually(sql { implicit c =>
      SQL"SELECT valeur, station FROM jobs_journal WHERE job_execution_id = 4".as((SqlParser.str("valeur") ~ SqlParser.str("station")).singleOpt)
    }.map { case v ~ s => (v, s) })
    assertEquals(("bad", "S1"), (value, station))
  }

  @Test def completeWritesStatusSendsSseAndErrorMail(): Unit = {
    // Support mail and phone come from the parametres table and must appear in the error mail
    // body.
    sql { implicit c => SQL"INSERT INTO parametres VALUES ('supportMailAddress', 'help@support.test'), ('supportPhoneNumber', '0102')".execute() }
    val id = createJob("import", parameters = Json.obj("emails" -> Seq("ops@site.test")))
    val execution = addExecution(id)
    addLog(execution, "error", "file missing", Some("S1"))
    val listener = new Listener(MailRouting.MAIL_SEND, SSERouting.JOB_COMPLETED)
    topic(JOB_EXECUTION_COMPLETE, Json.obj("executionId" -> execution))
    // Two messages are expected, one per routing key; toMap keys them by routing key, so their
    // order doesn't matter.
    val messages = Seq(listener.next(), listener.next()).toMap
    listener.close()
    // A journal with an error line gives status code 0.
    assertEquals(Some(0), statusCode(execution))
    assertEquals("alice", (messages(SSERouting.JOB_COMPLETED) \ "login").as[String])
    val mail = messages(MailRouting.MAIL_SEND)
    assertEquals("ops@site.test", (mail \ "to").as[String])
    val body = (mail \ "message").as[String]
    assertTrue(body, Seq("file missing", "[S1]", "help@support.test", "0102").forall(body.contains))
  }
}
