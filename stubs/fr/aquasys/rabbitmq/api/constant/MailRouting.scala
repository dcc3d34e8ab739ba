package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object MailRouting {
  val MAIL_SEND = "mail.send"
}
