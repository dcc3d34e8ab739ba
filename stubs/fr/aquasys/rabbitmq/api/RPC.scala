package fr.aquasys.rabbitmq.api

// Stand-in for the maker's messaging library: creating an RPC consumes the queue initRPC names, bound on
// each handler's routing key, and publishes each handler's answer to the request's reply-to queue.

import play.api.libs.json.{JsValue, Json}

import scala.util.control.NonFatal

trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  private val (rpcQueue, rpcExchange, handlers) = initRPC()
  private val rpcChannel = Broker.channel()
  rpcChannel.queueDeclare(rpcQueue, false, false, true, null)
  handlers.foreach(h => rpcChannel.queueBind(rpcQueue, rpcExchange, h._2))
  LogUtil.info(s"Consuming queue $rpcQueue for ${handlers.map(_._2).mkString(", ")}")
  Broker.consume(rpcChannel, rpcQueue) { (envelope, props, body) =>
    val answer = handlers.find(_._2 == envelope.getRoutingKey).map { h =>
      try h._1(Json.parse(body))
      catch { case NonFatal(e) =>
        LogUtil.error(s"RPC ${envelope.getRoutingKey} failed: $e")
        Json.obj("error" -> 500, "message" -> String.valueOf(e.getMessage)).toString
      }
    }
    Broker.reply(props, answer.getOrElse(""))
  }
}
