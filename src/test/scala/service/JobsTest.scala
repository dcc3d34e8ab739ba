/*
 * Tests the job routes end to end: creation, update and deletion, the read routes with their owner
 * and admin rules, the job table, the spreadsheet export and the station lists kept inside job
 * parameters. Each test starts from reset. Jobs are made through createJob, so they take the same
 * create route a client does. Stored parameters are read straight from the jobs table to see what
 * the service added. Scheduled.active shows which cron schedules are running.
 */
package service

import java.io.ByteArrayInputStream

import anorm._
import cronish.dsl.Scheduled
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import service.Service._

class JobsTest {
  @Before def setUp(): Unit = reset()

  /**
   * single fails the test if the job row is absent.
   */
  private def storedParameters(id: Long): JsValue =
    Json.parse(sql { implicit c => SQL"SELECT parametres FROM jobs WHERE id = $id".as(SqlParser.str("parametres").single) })

  @Test def createStoresParametersAndSchedulesCron(): Unit = {
    // Creation adds jobType and routingKey to the given parameters, and the routing key is
    // integration. followed by the job type. A seven-field cron starts one schedule.
    val id = createJob("import", parameters = Json.obj("emails" -> Seq("a@b.c")), cron = Some("0 0 0 1 1 ? 2099"))
    val stored = storedParameters(id)
    assertEquals(JsString("seqeau"), (stored \ "jobType").get)
    assertEquals(JsString("integration.seqeau"), (stored \ "routingKey").get)
    assertEquals(Json.arr("a@b.c"), (stored \ "emails").get)
    assertEquals(1, Scheduled.active.size)
  }

  @Test def updateChangesJobAndUnschedulesIt(): Unit = {
    val id = createJob("import", cron = Some("0 0 0 1 1 ? 2099"))
    // A new job type rewrites the routing key, and an update without cron leaves the job
    // unscheduled.
    assertEquals(Json.obj("status" -> 200), rpc(JOB_UPDATED, Json.obj("id" -> id, "name" -> "renamed", "user" -> "alice",
      "jobType" -> "synop", "parameters" -> Json.obj())))
    assertEquals("renamed", (rpc(JOB_READ, Json.obj("id" -> id, "user" -> "alice")) \ "name").as[String])
    assertEquals(JsString("integration.synop"), (storedParameters(id) \ "routingKey").get)
    assertTrue(Scheduled.active.isEmpty)
  }

  @Test def deleteRemovesExecutionsAndJournal(): Unit = {
    val id = createJob("import")
    val other = createJob("other")
    // Each job gets one execution and one journal line. Deleting one job must leave exactly the
    // other job's row in each of the three tables.
    addLog(addExecution(id), "error")
    addLog(addExecution(other), "error")
    assertEquals(Json.obj("status" -> 200), rpc(JOB_DELETED, Json.obj("id" -> id, "user" -> "alice")))
    assertEquals(1, count("jobs"))
    assertEquals(1, count("jobs_execution"))
    assertEquals(1, count("jobs_journal"))
  }

  @Test def readIsForOwnerAndAdmin(): Unit = {
    val id = createJob("import")
    // The owner and the admin can read the job. Another seeded user gets 404, the same answer as
    // an unknown login.
    assertEquals("import", (rpc(JOB_READ, Json.obj("id" -> id, "user" -> "alice")) \ "name").as[String])
    assertEquals("import", (rpc(JOB_READ, Json.obj("id" -> id, "user" -> "admin")) \ "name").as[String])
    assertEquals(Json.obj("error" -> 404), rpc(JOB_READ, Json.obj("id" -> id, "user" -> "bob")))
    assertEquals(JsNumber(404), (rpc(JOB_READ, Json.obj("id" -> id, "user" -> "nobody")) \ "error").get)
  }

  @Test def allJobsAreTheUsersOrEveryJobForAdmin(): Unit = {
    createJob("import")
    createJob("other", user = "bob")
    // A non-admin sees only their own jobs; admin sees all of them.
    assertEquals(Seq("import"), (rpc(JOB_ALL_READ, Json.obj("user" -> "alice")) \\ "name").map(_.as[String]))
    assertEquals(2, rpc(JOB_ALL_READ, Json.obj("user" -> "admin")).as[JsArray].value.size)
  }

  @Test def allJobsWithExecutions(): Unit = {
    val id = createJob("import")
    createJob("other", user = "bob")
    val execution = addExecution(id)
    // The full read returns the user's jobs and their executions under separate keys.
    val answer = rpc(JOB_ALL_FULL_READ, Json.obj("user" -> "alice"))
    assertEquals(1, (answer \ "jobs").as[JsArray].value.size)
    assertEquals(Seq(execution), (answer \ "executions" \\ "id").map(_.as[Long]))
  }

  @Test def jobsByType(): Unit = {
    createJob("import")
    createJob("synop", jobType = "synop")
    createJob("bob's", user = "bob")
    // The filter is by type and owner: the other user's seqeau job is listed only for admin, and
    // the synop job never.
    assertEquals(Seq("import"), (rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> "seqeau", "user" -> "alice")) \\ "name").map(_.as[String]))
    assertEquals(2, rpc(JOB_ALL_BY_TYPE_READ, Json.obj("jobType" -> "seqeau", "user" -> "admin")).as[JsArray].value.size)
  }

  @Test def fullJobHasExecutionsCountAndFiles(): Unit = {
    val id = createJob("import")
    val executions = (1 to 3).map(_ => addExecution(id))
    sql { implicit c => SQL"INSERT INTO jobs_execution_files (jobid, jobexecutionid, name) VALUES ($id, ${executions.head}, 'data.csv')".execute() }
    // limit keeps the two newest executions, while nbExecutions still counts all three and files
    // lists the stored execution files.
    val answer = rpc(JOB_FULL_READ, Json.obj("id" -> id, "user" -> "alice", "limit" -> 2))
    assertEquals("import", (answer \ "job" \ "name").as[String])
    assertEquals(executions.reverse.take(2), (answer \ "executions" \\ "id").map(_.as[Long]))
    assertEquals(3, (answer \ "nbExecutions").as[Int])
    assertEquals(Seq("data.csv"), (answer \ "files" \\ "name").map(_.as[String]))
  }

  @Test def jobTableSearchesAndCutsToPreview(): Unit = {
    val id = createJob("import one")
    createJob("import two")
    createJob("other")
    val execution = addExecution(id)
    // The search ignores case, and count covers every match. data is cut to previewSize unless
    // forceLoad is true. The one preview line is the job that ran, since lines without an
    // execution write no executionId key.
    val answer = rpc(JOB_TABLE_READ, Json.obj("searchValue" -> "IMPORT", "previewSize" -> 1))
    assertEquals(2, (answer \ "count").as[Int])
    assertEquals(Seq(execution), (answer \ "data" \\ "executionId").map(_.as[Long]))
    assertEquals(2, (rpc(JOB_TABLE_READ, Json.obj("searchValue" -> "import", "previewSize" -> 1, "forceLoad" -> true)) \ "data").as[JsArray].value.size)
  }

  @Test def exportWritesAStationRowPerExecution(): Unit = {
    val id = createJob("import")
    // A job with no execution answers 204 instead of a file.
    assertEquals(Json.obj("error" -> 204), rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "alice")))
    val execution = addExecution(id)
    addLog(execution, "error", "bad file", Some("S1"))
    addLog(execution, "volume_samples", "12", Some("S1"))
    val answer = rpc(JOB_EXPORT, Json.obj("id" -> id, "user" -> "alice"))
    // The file content arrives as a JSON byte array and is opened as an HSSF workbook with a sheet
    // named Executions.
    val bytes = (answer \ "file" \ "content").as[Seq[Byte]].toArray
    val sheet = new HSSFWorkbook(new ByteArrayInputStream(bytes)).getSheet("Executions")
    // Row 1 holds the execution title. Row 4 is the first station row, with station, error and
    // sample volume in columns 0, 1 and 3.
    assertEquals("Exécution n° : " + execution, sheet.getRow(1).getCell(1).getStringCellValue)
    val row = sheet.getRow(4)
    assertEquals(Seq("S1", "bad file", "12"), Seq(0, 1, 3).map(row.getCell(_).getStringCellValue))
  }

  @Test def jobsHoldingAStation(): Unit = {
    createJob("hydro", jobType = "hydro", parameters = Json.obj("parameters" -> Seq("S12")))
    createJob("other", jobType = "hydro", parameters = Json.obj("parameters" -> Seq("S7")))
    // The code S12/1 finds the job whose parameters list S12, not the one listing S7.
    assertEquals(Seq("hydro"), (rpc(JOB_HAS_STATION_READ, Json.obj("code" -> "S12/1")) \\ "name").map(_.as[String]))
  }

  @Test def addAndRemoveStationInBothParameterLayouts(): Unit = {
    val hydro = createJob("hydro", jobType = "hydro", parameters = Json.obj("parameters" -> Seq("S1")))
    // The second layout keeps the stations in a JSON string inside the first filters entry, under
    // stationCodes.
    val ades = createJob("ades", jobType = "wsAdesQualito",
      parameters = Json.obj("filters" -> Seq(Json.obj("stationCodes" -> Seq("S1")).toString)))
    // Reads the station list from whichever of the two layouts the job uses.
    def stations(id: Long): Seq[String] = {
      val parameters = storedParameters(id)
      (parameters \ "parameters").asOpt[Seq[String]]
        .getOrElse((Json.parse((parameters \ "filters" \ 0).as[String]) \ "stationCodes").as[Seq[String]])
    }
    for (id <- Seq(hydro, ades)) {
      // Adding puts the new code first, and removing drops it. Each answers one updated or deleted
      // job.
      assertEquals(Json.obj("update" -> 1), rpc(JOB_HAS_STATION_ADD, Json.obj("jobId" -> id, "code" -> "S2")))
      assertEquals(Seq("S2", "S1"), stations(id))
      assertEquals(Json.obj("delete" -> 1), rpc(JOB_HAS_STATION_REMOVE, Json.obj("jobId" -> id, "code" -> "S1")))
      assertEquals(Seq("S2"), stations(id))
    }
    // An unknown job id answers 404.
    assertEquals(JsNumber(404), (rpc(JOB_HAS_STATION_ADD, Json.obj("jobId" -> 999, "code" -> "S2")) \ "error").get)
  }
}
