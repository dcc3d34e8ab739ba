/*
 * Input of the export overview: the station codes and the date range, read from JSON by field
 * name.
 */
package controllers.qesout

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{Json, Reads}

case class ExportOverviewInput(stations: Seq[String], startDate: DateTime, endDate: DateTime)

object ExportOverviewInput {
  implicit val reads: Reads[ExportOverviewInput] = Json.reads[ExportOverviewInput]
}
