/*
 * Builds both controllers over the stub DAOs and database, with mail, SMS, notification and topic
 * senders replaced by overrides that append a line to `sent`. Each test then calls a handler with
 * empty headers, as Main's consumer would without them, and checks the returned JSON string and
 * the recorded sends. JUnit 4 makes a fresh instance per test method, so `sent` starts empty and
 * `cms` is a new number each time.
 */
package controllers

import fr.aquasys.daeau.Database
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.cms.itf.{CmsDao, CmsFollowerDao, CmsMessagesDao}
import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import fr.aquasys.utils.notif.NotificationsUtil
import fr.aquasys.utils.{MailUtils, SmsUtils}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}
import utils.SendUtils

import scala.collection.mutable.ListBuffer

class ControllersTest {
  val messages = new CmsMessagesController()(new LogUtil, new CmsMessagesDao, new CmsFollowerDao)
  val sent = ListBuffer[String]()
  val send = new CmsSendController()(null, new CmsDao,
    new MailUtils { override def sendMailSendEhic(emails: Seq[String], subject: String, message: String): Unit = sent += s"mail $emails" },
    new SmsUtils { override def sendSms(message: String, phoneNumbers: Seq[String]): Unit = sent += s"sms $message" },
    new SendUtils,
    new NotificationsUtil { override def sendNotif(title: Option[String], body: Option[String], logins: Option[Seq[String]], app: String): Unit = sent += s"notif $body" },
    new RabbitMQUtil { override def sendTopic(routingKey: String, message: String): Unit = {
      val mail = Json.parse(message)
      sent += s"$routingKey ${mail("to")} ${mail("attach")}"
    } },
    new SieauParametersDao, new LogUtil)
  /**
   * A nanosecond reading used as the cms id for messages and followers, so rows left from earlier
   * runs do not match.
   */
  val cms = System.nanoTime()

  def call(handler: (JsValue, Map[String, Any], String, String) => String, body: String): String =
    handler(Json.parse(body), Map.empty, "", "")

  /**
   * Inserts a cms titled Storm with comment Rain, where a null subtitle stays NULL, then inserts
   * its documents in order and sends a request. `request` is spliced after cmsId, so it must be
   * empty or start with a comma.
   */
  def sendCms(subtitle: String, documents: Seq[String], request: String): String = {
    val id = Database.query("insert into cms (title, subtitle, comment) values ('Storm', ?, 'Rain') returning id", subtitle)(_.getInt(1)).head
    documents.foreach(Database.update("insert into cms_document (cms_id, path) values (?, ?)", id, _))
    call(send.sendCmsMultiAlert, s"""{"cmsId":$id$request}""")
  }

  @Test def messagesAreAddedListedOldestFirstAndArchived(): Unit = {
    assertEquals("""{"insert":1,"update":0}""", call(messages.addCMSMessage, s"""{"cmsId":$cms,"message":"Hi","author":"ana"}"""))
    call(messages.addCMSMessage, s"""{"cmsId":$cms,"message":"Bye"}""")
    // A def, so each use queries again and sees the effect of the archive call.
    def listed = Json.parse(call(messages.getCMSMessages, s"""{"id":$cms}""")).as[Seq[JsObject]]
    // Generated ids are dropped before comparing; an absent author comes back as null, and the
    // rows come in insertion order.
    assertEquals(s"""{"cmsId":$cms,"message":"Hi","author":"ana"}{"cmsId":$cms,"message":"Bye","author":null}""", listed.map(_ - "id").mkString)
    assertEquals("""{"insert":0,"update":1}""", call(messages.archiveCMSMessage, s"""{"id":${listed.head("id")}}"""))
    assertEquals(Seq("Bye"), listed.map(_("message").as[String]))
  }

  @Test def followersAreAddedOnceListedAndDeleted(): Unit = {
    val follower = s"""{"login":"ana","cmsId":$cms}"""
    assertEquals("""{"insert":1,"update":0}""", call(messages.addCMSFollower, follower))
    // Adding the same login twice inserts nothing the second time, giving an insert count of 0.
    assertEquals("""{"insert":0,"update":0}""", call(messages.addCMSFollower, follower))
    assertEquals("""["ana"]""", call(messages.getCMSFollowers, s"""{"id":$cms}"""))
    assertEquals("""{"delete":1}""", call(messages.deleteCMSFollower, follower))
  }

  @Test def sendsByMailSmsAndNotification(): Unit = {
    assertEquals("""{"success":200}""", sendCms("Wind", Seq("a.pdf", "b.pdf"), ""","emails":["a@x","b@x"],"phoneNumbers":["06"],"logins":["ana"],"app":"app""""))
    // Expects one queued mail per address, both with the last document "b.pdf" as attachment, an
    // SMS reading "[title] subtitle", and the subtitle as the notification body.
    assertEquals(Seq("""mail.send "a@x" "b.pdf"""", """mail.send "b@x" "b.pdf"""", "sms [Storm] Wind", "notif Some(Wind)"), sent)
  }

  @Test def withoutSubtitleDocumentsOrApp(): Unit = {
    sendCms(null, Nil, ""","emails":["a@x"],"phoneNumbers":["06"],"logins":["ana"],"app":"app"""")
    sendCms(null, Nil, ""","logins":["ana"]""")
    // With no subtitle the attachment is null, the SMS ends after "[Storm] " and the notification
    // falls back to the comment. The second request, with logins but no app, records nothing.
    assertEquals(Seq("mail.send \"a@x\" null", "sms [Storm] ", "notif Some(Rain)"), sent)
  }

  @Test def ethicMailGoesToTheProviderAndQueuesNothing(): Unit = {
    // With sendEthicMail set to true, the addresses go to sendMailSendEhic and no topic is
    // published.
    Database.update("insert into parameters values ('sendEthicMail', 'true')")
    try sendCms("Wind", Nil, ""","emails":["a@x"]""")
    finally Database.update("delete from parameters where parameter = 'sendEthicMail'")
    assertEquals(Seq("mail List(a@x)"), sent)
  }

  @Test def missingFieldAnswers400AndUnknownCms404(): Unit = {
    // A body without the required id field answers 400, and a cmsId with no cms row answers 404.
    assertEquals("""{"error":400}""", call(messages.getCMSMessages, "{}"))
    assertEquals("""{"error":400}""", call(send.sendCmsMultiAlert, "{}"))
    assertEquals("""{"error":404}""", call(send.sendCmsMultiAlert, """{"cmsId":-1}"""))
  }
}
