package fr.aquasys.rabbitmq.util

// Stand-in for the maker's messaging library: logs an error and returns it as the controllers write theirs.

import fr.aquasys.rabbitmq.api.LogUtil
import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, status: Int): String = {
    LogUtil.error(message)
    Json.obj("error" -> status, "message" -> message).toString
  }
}
