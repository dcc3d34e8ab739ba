/*
 * Gives one execution's lines for one station as a JSON array of date and message, oldest first.
 */
package fr.aquasys.daeau.export.qesout

// Stand-in for the maker's shared data library: the journal of the QESOUT exports, per station.

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{JsValue, Json}

@ImplementedBy(classOf[AnormQuesoutJournalDao])
trait QuesoutJournalDao {
  def getExportLog(jobExecutionId: Long, stationCode: String): JsValue
}

class AnormQuesoutJournalDao @Inject()(database: Database) extends QuesoutJournalDao {
  override def getExportLog(jobExecutionId: Long, stationCode: String): JsValue = database.withConnection { implicit c =>
    Json.toJson(SQL"""SELECT logdate, message FROM qesout_journal
                      WHERE jobexecutionid = $jobExecutionId AND stationcode = $stationCode ORDER BY logdate"""
      .as((get[DateTime]("logdate") ~ str("message")).map { case d ~ m => Json.obj("date" -> d, "message" -> m) }.*))
  }
}
