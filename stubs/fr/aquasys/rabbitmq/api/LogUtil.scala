package fr.aquasys.rabbitmq.api

// Stand-in for the maker's messaging library: its static logger.

import play.api.Logger

object LogUtil {
  private val logger = Logger("application")

  def error(message: String): Unit = logger.error(message)

  def info(message: String): Unit = logger.info(message)
}
