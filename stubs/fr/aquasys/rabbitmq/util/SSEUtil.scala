package fr.aquasys.rabbitmq.util

// Stand-in for the maker's messaging library: publishes a message for the server-sent-events service,
// which pushes it to the user's browser.

import javax.inject.Singleton

import fr.aquasys.rabbitmq.api.Producer
import play.api.libs.json.Json

@Singleton
class SSEUtil extends Producer {
  def send(routing: String, message: String, login: String): Unit =
    sendTopic(routing, Json.obj("login" -> login, "message" -> message).toString)
}
