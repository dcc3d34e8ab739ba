/*
 * Tests the quality import reads, the export history and overview, and the export journal lookup,
 * each called through rpc after reset. Rows the service only reads are inserted directly with SQL:
 * quality operations, quality analyses and the export journal.
 */
package service

import anorm._
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import service.Service._

class QualityAndExportTest {
  @Before def setUp(): Unit = reset()

  @Test def qualityJobsByTypeOrByImportedOperations(): Unit = {
    createJob("ades", jobType = "wsAdesQualito")
    val seqeau = createJob("seqeau")
    createJob("synop", jobType = "synop")
    val execution = addExecution(seqeau)
    // A seqeau job counts as a quality job once one of its executions has imported an operation.
    // The synop job has none and is left out.
    sql { implicit c => SQL"INSERT INTO qualitometres_points_operations VALUES (1, 1, $execution)".execute() }
    assertEquals(Set("ades", "seqeau"), (rpc(JOB_QUALITY_ALL_READ, Json.obj()) \\ "name").map(_.as[String]).toSet)
  }

  @Test def qualityExecutionsCountWhatTheyImported(): Unit = {
    val id = createJob("ades", jobType = "wsAdesQualito")
    val execution = addExecution(id, Some(1), "2021-06-01 00:00")
    // Only the execution dated within the requested range is returned.
    val older = addExecution(id, Some(1), "2019-06-01 00:00")
    addLog(execution, "error", "bad")
    addLog(execution, "warning", "late")
    addLog(execution, "warning", "later")
    sql { implicit c =>
      // Expected counts: points 10 and 11 make 2 stations and there are 3 operations. The analysis
      // on point 12 matches no operation, which leaves 3 analyses over parameters P1 and P2, so 2
      // parameters. The journal adds one error and two warnings.
      SQL"""INSERT INTO qualitometres_points_operations VALUES (10, 1, $execution), (10, 2, $execution), (11, 3, $execution)""".execute()
      SQL"""INSERT INTO qualitometres_points_analyses VALUES (10, 1, 'P1', $execution), (10, 2, 'P2', $execution),
            (11, 3, 'P1', $execution), (12, 4, 'P3', $execution)""".execute()
    }
    val answer = rpc(JOB_EXECUTION_QUALITY_ALL_READ, Json.obj("jobName" -> "ades", "startDate" -> "2021-01-01T00:00:00Z",
      "endDate" -> "2021-12-31T00:00:00Z")).as[JsArray].value
    assertEquals(1, answer.size)
    val output = answer.head
    assertEquals(Seq(execution, 2, 3, 3, 2, 1, 2), Seq("id", "stations", "operations", "analysis", "parameters").map(k => (output \ k).as[Long]) ++
      Seq((output \ "errors").as[JsArray].value.size.toLong, (output \ "warnings").as[JsArray].value.size.toLong))
    // With only endDate given there is no lower bound, so just the older execution falls in range.
    assertEquals(Seq(older), (rpc(JOB_EXECUTION_QUALITY_ALL_READ, Json.obj("jobName" -> "ades", "endDate" -> "2020-01-01T00:00:00Z"))
      \\ "id").map(_.as[Long]))
  }

  @Test def qesoutHistoryListsExportExecutionsNewestFirst(): Unit = {
    // quesout and qesoutPiezo are both export types. The 2022 run and the import job's run are
    // left out.
    val qesout = createJob("export", jobType = "quesout")
    val piezo = createJob("export piezo", jobType = "qesoutPiezo")
    val older = addExecution(qesout, Some(1), "2021-03-01 00:00")
    val newer = addExecution(piezo, Some(1), "2021-04-01 00:00")
    addExecution(qesout, Some(1), "2022-04-01 00:00")
    addExecution(createJob("import"), Some(1), "2021-04-01 00:00")
    val answer = rpc(JOB_QESOUT_HISTORY_READ, Json.obj("startDate" -> "2021-01-01T00:00:00Z", "endDate" -> "2021-12-31T00:00:00Z"))
    // Newest first, each execution beside its own job.
    assertEquals(Seq(newer, older), (answer \\ "execution").map(e => (e \ "id").as[Long]))
    assertEquals(Seq("export piezo", "export"), (answer \\ "job").map(j => (j \ "name").as[String]))
  }

  @Test def exportOverviewGivesEachStationItsExecutions(): Unit = {
    val qesout = createJob("export", jobType = "quesout")
    val first = addExecution(qesout, Some(1), "2021-03-01 00:00")
    val second = addExecution(qesout, Some(1), "2021-04-01 00:00")
    addLog(first, "success", "", Some("S1"))
    addLog(second, "success", "", Some("S1"))
    // Journal lines tie executions to stations; S3 is not requested and must not appear.
    addLog(second, "success", "", Some("S2"))
    addLog(second, "success", "", Some("S3"))
    val answer = rpc(JOB_EXPORT_OVERVIEW, Json.obj("stations" -> Seq("S1", "S2"), "startDate" -> "2021-01-01T00:00:00Z",
      "endDate" -> "2021-12-31T00:00:00Z")).as[JsArray].value
    // Stations come sorted by code, and each station's executions come newest first.
    assertEquals(Seq("S1" -> Seq(second, first), "S2" -> Seq(second)),
      answer.map(s => (s \ "station").as[String] -> (s \ "executions" \\ "id").map(_.as[Long])))
  }

  @Test def findLogReturnsOneStationsExportJournal(): Unit = {
    sql { implicit c =>
      // The lookup must match both the execution id and the station code.
      SQL"""INSERT INTO qesout_journal VALUES (5, 'S1', '2021-01-01 10:00', 'sent'), (5, 'S2', '2021-01-01 10:00', 'other'),
            (6, 'S1', '2021-01-01 10:00', 'later')""".execute()
    }
    assertEquals(Seq("sent"), (rpc(JOB_LOG_FIND, Json.obj("jobExecutionId" -> 5, "stationCode" -> "S1")) \\ "message").map(_.as[String]))
  }
}
