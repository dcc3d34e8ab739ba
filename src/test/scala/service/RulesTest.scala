/*
 * Tests rules that hold beneath the routes: schedules started at boot, the status code computed
 * from an execution's journal, refused job types, 400 answers to malformed input on every rpc key,
 * and the cron field count.
 */
package service

import anorm._
import cronish.dsl.Scheduled
import dao.itf.{JobDao, JobExecutionDao}
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import service.Service._
import _root_.util.OnStartupModule

class RulesTest {
  @Before def setUp(): Unit = reset()

  private lazy val executionDao = app.injector.instanceOf[JobExecutionDao]

  @Test def cronJobsScheduledAtStartRunOnTime(): Unit = {
    val id = sql { implicit c =>
      // Inserted with SQL, so no schedule exists until OnStartupModule is built by hand below.
      SQL"INSERT INTO jobs (nom, planification, login) VALUES ('every second', '* * * * * ? *', 'alice')".executeInsert(SqlParser.scalar[Long].single)
    }
    new OnStartupModule()(app.injector.instanceOf[JobDao], db, app.injector.instanceOf[LogUtil], executionDao)
    // Waits for at least two runs, then stops the schedules so they can't run into later tests.
    val runs = eventually(Some(executionDao.getByJobId(id)).filter(_.size >= 2))
    Scheduled.active.foreach(_.stop())
    // Every run must start within the first half of its second.
    assertTrue(runs.map(_.date.getMillis % 1000).forall(_ < 500))
  }

  @Test def statusCodeIsDerivedFromTheJournal(): Unit = {
    val id = createJob("import")
    // Journal comments and the expected code. No line gives 5, only nothing_to_do gives 4, and an
    // unknown comment gives 6. When several are present, aborted (3) wins over error (0), which
    // wins over warning (2), which wins over success (1), which wins over nothing_to_do.
    val cases = Seq(Seq() -> 5, Seq("error", "aborted") -> 3, Seq("warning", "error") -> 0, Seq("success", "warning") -> 2,
      Seq("nothing_to_do", "success") -> 1, Seq("nothing_to_do") -> 4, Seq("info") -> 6)
    for ((states, code) <- cases) {
      val execution = addExecution(id)
      states.foreach(addLog(execution, _))
      // updateStationComplete returns the code it stores.
      assertEquals(states.toString, code, executionDao.updateStationComplete(executionDao.get(execution).get))
      assertEquals(Some(code), executionDao.get(execution).get.statusCode.map(_.toInt))
    }
  }

  @Test def finishedOrCode7ExecutionsKeepTheirStoredCode(): Unit = {
    val id = createJob("import")
    val seven = addExecution(id, Some(7))
    addLog(seven, "success")
    // The journal holds a success line, yet the stored 7 is kept on this first pass.
    assertEquals(1, executionDao.updateStationComplete(executionDao.get(seven).get))
    assertEquals(Some(7), executionDao.get(seven).get.statusCode)
    // it now has a duration: finished executions are stored as 3
    assertEquals(1, executionDao.updateStationComplete(executionDao.get(seven).get))
    assertEquals(Some(3), executionDao.get(seven).get.statusCode)
  }

  @Test def jobTypeWithoutRoutingKeyIsRefused(): Unit = {
    // A job type with no known routing key answers 500 and stores no job.
    val answer = rpc(JOB_CREATED, Json.obj("name" -> "x", "user" -> "alice", "jobType" -> "unknown", "parameters" -> Json.obj()))
    assertEquals(JsNumber(500), (answer \ "error").get)
    assertEquals(0, count("jobs"))
  }

  @Test def badInputIsAnswered400(): Unit = {
    val keys = Seq(JOB_CREATED, JOB_UPDATED, JOB_DELETED, JOB_READ, JOB_EXPORT, JOB_ALL_READ, JOB_ALL_FULL_READ, JOB_ALL_BY_TYPE_READ,
      JOB_FULL_READ, JOB_EXECUTE_RPC, JOB_EXECUTE_MANUALLY, JOB_EXECUTION_ABORT, JOB_EXECUTION_RUNNING_READ, JOB_EXECUTION_ALL_READ,
      JOB_EXECUTION_QUALITY_ALL_READ, JOB_LOG_ALL_READ, JOB_TABLE_READ, JOB_HAS_STATION_READ, JOB_HAS_STATION_ADD,
      JOB_HAS_STATION_REMOVE, JOB_QESOUT_HISTORY_READ, JOB_EXPORT_OVERVIEW, JOB_LOG_FIND)
    // Fields of the wrong JSON type must fail validation on every key.
    for (key <- keys) assertEquals(key, JsNumber(400), (rpc(key, Json.obj("id" -> "x", "name" -> 1, "searchValue" -> 1)) \ "error").get)
  }

  @Test def cronWithoutSevenFieldsIsNotScheduled(): Unit = {
    // A five-field cron is stored but not scheduled.
    createJob("five fields", cron = Some("0 * * * *"))
    assertTrue(Scheduled.active.isEmpty)
  }
}
