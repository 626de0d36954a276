// Replacement for the outside routing constants: the queued mail that another service sends.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}
