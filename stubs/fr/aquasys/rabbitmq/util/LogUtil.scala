package fr.aquasys.rabbitmq.util

// Stand-in for the maker's messaging library: its injectable logger.

import javax.inject.Singleton

import play.api.Logger

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def error(message: String): Unit = logger.error(message)

  def debug(message: String): Unit = logger.debug(message)

  def printError(error: Throwable): Unit = logger.error(error.getMessage, error)
}
