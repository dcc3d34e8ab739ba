package fr.aquasys.daeau.job.model

// Stand-in for the maker's shared data library: a measure sent back by the engine, carried through unchanged.

import play.api.libs.json._

case class GenericData(value: JsValue)

object GenericData {
  implicit val format: Format[GenericData] = Format(Reads(json => JsSuccess(GenericData(json))), Writes(_.value))
}
