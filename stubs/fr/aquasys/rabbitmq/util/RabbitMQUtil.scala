// Replacement for the outside RabbitMQ helpers: a channel to RABBITMQ_HOST, and errors on standard error.
package fr.aquasys.rabbitmq.util

import com.rabbitmq.client.{Channel, ConnectionFactory}
import javax.inject.Singleton

import scala.util.Properties.envOrElse

@Singleton
class RabbitMQUtil {
  lazy val channel: Channel = {
    val factory = new ConnectionFactory()
    factory.setHost(envOrElse("RABBITMQ_HOST", "localhost"))
    factory.newConnection().createChannel()
  }

  def sendTopic(routingKey: String, message: String): Unit =
    channel.basicPublish("amq.topic", routingKey, null, message.getBytes("UTF-8"))
}

class LogUtil {
  def error(message: String): Unit = System.err.println(message)
}
