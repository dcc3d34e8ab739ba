package fr.aquasys.rabbitmq.api

// Stand-in for the maker's messaging library: sends topic messages and RPC requests on the exchange.

import play.api.libs.json.{Json, Reads}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Broker.publish(routingKey, message)

  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] =
    Broker.call(routingKey, message).map(reply => Json.parse(reply).as[T])
}
