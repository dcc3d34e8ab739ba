package fr.aquasys.rabbitmq.api

// Stand-in for the maker's messaging library (not served by any registry): the one connection to the
// RabbitMQ broker and the one topic exchange that carries every message. Host and port come from the
// settings (rabbitmq.host, rabbitmq.port).

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory

import scala.concurrent.{Future, Promise}

object Broker {
  val EXCHANGE = "services"

  lazy val connection: Connection = {
    val config = ConfigFactory.load()
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.newConnection()
  }

  def channel(): Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC)
    channel
  }

  private lazy val publisher = channel()

  def publish(routingKey: String, message: String, props: AMQP.BasicProperties = null, exchange: String = EXCHANGE): Unit =
    publisher.synchronized(publisher.basicPublish(exchange, routingKey, props, message.getBytes(UTF_8)))

  /** Answers a request on its reply-to queue, through the default exchange. */
  def reply(request: AMQP.BasicProperties, message: String): Unit =
    if (request.getReplyTo != null)
      publish(request.getReplyTo, message, new AMQP.BasicProperties.Builder().correlationId(request.getCorrelationId).build(), "")

  /** Hands each message of the queue to handle, on a thread of its own so that a handler may wait for another message. */
  def consume(channel: Channel, queue: String)(handle: (Envelope, AMQP.BasicProperties, String) => Unit): Unit =
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        new Thread(() => handle(envelope, props, new String(body, UTF_8))).start()
    })

  private val pending = new ConcurrentHashMap[String, Promise[String]]()

  private lazy val replyQueue: String = {
    val channel = connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    consume(channel, queue)((_, props, body) => Option(pending.remove(props.getCorrelationId)).foreach(_.success(body)))
    queue
  }

  /** Publishes a request with a reply-to queue and a correlation id; the future completes with the reply. */
  def call(routingKey: String, message: String): Future[String] = {
    val id = UUID.randomUUID().toString
    val promise = Promise[String]()
    pending.put(id, promise)
    publish(routingKey, message, new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(id).build())
    promise.future
  }
}
