package fr.aquasys.rabbitmq.api

// Stand-in for the maker's messaging library: creating a Topic consumes a queue of its own, bound on
// the exchange with the pattern initTopic gives, and hands each message to its handler.

import play.api.libs.json.{JsValue, Json}

import scala.util.control.NonFatal

trait Topic {
  def initTopic(): (String, (String, JsValue) => Unit)

  private val (pattern, handler) = initTopic()
  private val topicChannel = Broker.channel()
  private val topicQueue = topicChannel.queueDeclare().getQueue
  topicChannel.queueBind(topicQueue, Broker.EXCHANGE, pattern)
  LogUtil.info(s"Consuming topic $pattern")
  Broker.consume(topicChannel, topicQueue) { (envelope, _, body) =>
    try handler(envelope.getRoutingKey, Json.parse(body))
    catch { case NonFatal(e) => LogUtil.error(s"Topic ${envelope.getRoutingKey} failed: $e") }
  }
}
