package fr.aquasys.utils

// Stand-in for the maker's utilities: common reads.

import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
}
