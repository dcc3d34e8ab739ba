package fr.aquasys.rabbitmq.util

// Stand-in for the maker's messaging library: date formatting.

import org.joda.time.DateTime

object DateUtil {
  def format(pattern: String, date: DateTime): String = date.toString(pattern)
}
