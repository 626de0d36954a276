/*
 * Builds a Guice injector that supplies an Ahc WS client, takes the two CMS controllers and a
 * RabbitMQ channel from it, and serves each routing key in the map as a request/reply queue. Each
 * delivery's JSON body, its headers and the "module" and "user" header strings go to the matching
 * handler. The handler's string result is published back to the caller.
 */
import akka.actor.ActorSystem
import akka.stream.Materializer
import com.google.inject.{Binder, Guice}
import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import controllers.{CmsMessagesController, CmsSendController}
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import play.api.libs.ws.ahc.AhcWSClient

import scala.jdk.CollectionConverters._

object Main {
  def main(args: Array[String]): Unit = {
    val injector = Guice.createInjector((binder: Binder) =>
      binder.bind(classOf[WSClient]).toInstance(AhcWSClient()(Materializer(ActorSystem()))))
    val messages = injector.getInstance(classOf[CmsMessagesController])
    val send = injector.getInstance(classOf[CmsSendController])
    val channel = injector.getInstance(classOf[RabbitMQUtil]).channel
    Map[String, (JsValue, Map[String, Any], String, String) => String](
      "cms.messages.get" -> messages.getCMSMessages,
      "cms.messages.add" -> messages.addCMSMessage,
      "cms.messages.archive" -> messages.archiveCMSMessage,
      "cms.followers.get" -> messages.getCMSFollowers,
      "cms.followers.add" -> messages.addCMSFollower,
      "cms.followers.delete" -> messages.deleteCMSFollower,
      "cms.send.multi" -> send.sendCmsMultiAlert).foreach { case (routingKey, handler) =>
      // Non-durable, non-exclusive, not auto-deleted queue named after the key, so each handler
      // has its own queue.
      channel.queueDeclare(routingKey, false, false, false, null)
      // Binding with the same key on amq.topic makes a topic published under that key land in this
      // queue.
      channel.queueBind(routingKey, "amq.topic", routingKey)
      // Auto-ack means a message counts as delivered before the handler runs, so one that throws
      // is not redelivered.
      channel.basicConsume(routingKey, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
          // A message without headers gets an empty map rather than null.
          val headers = Option(properties.getHeaders).fold(Map.empty[String, Any])(_.asScala.toMap)
          // An absent header is passed to the handler as an empty string.
          def header(name: String) = headers.get(name).fold("")(_.toString)
          val reply = handler(Json.parse(body), headers, header("module"), header("user"))
          // The empty exchange name is the default exchange, which routes straight to the queue
          // named by reply-to; the correlation id lets the caller match the reply to its request.
          channel.basicPublish("", properties.getReplyTo,
            new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), reply.getBytes("UTF-8"))
        }
      })
    }
    println("Serving")
  }
}
