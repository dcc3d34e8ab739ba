package fr.aquasys.utils

// Stand-in for the maker's utilities: a line of a table that the user can search and page through.

import play.api.libs.json._

trait SieauFilteredTableLine {
  def toJson: JsObject
}

object SieauFilteredTableLine {
  /** The lines holding searchValue in one of their values, cut to previewSize unless forceLoad, with the count of all the lines found. */
  def generateJson(lines: Seq[SieauFilteredTableLine], searchValue: Option[String], forceLoad: Option[Boolean],
                   previewSize: Option[Int]): String = {
    val search = searchValue.getOrElse("").toLowerCase
    val found = lines.map(_.toJson).filter(_.values.exists {
      case JsString(s) => s.toLowerCase.contains(search)
      case other => other.toString.contains(search)
    })
    val shown = if (forceLoad.contains(true)) found else found.take(previewSize.getOrElse(found.size))
    Json.obj("data" -> shown, "count" -> found.size).toString
  }
}
