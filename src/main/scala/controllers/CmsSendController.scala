/*
 * Sends a stored CMS item to recipients by email, SMS and in-app notification, driven by a JSON
 * request. The payload is read into a tuple, the item is loaded by id, and each channel runs on
 * its own when its recipient list is present and non-empty. The outcome comes back as a small JSON
 * string carrying a status code.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.cms.itf.CmsDao
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import fr.aquasys.utils.notif.NotificationsUtil
import fr.aquasys.utils.{MailUtils, SmsUtils}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.ws.WSClient
import utils.SendUtils

import scala.util.Properties.envOrElse

@Singleton
class CmsSendController @Inject()(implicit ws: WSClient,
  cmsDao: CmsDao,
  mailUtils: MailUtils,
  smsUtils: SmsUtils,
  sendUtils: SendUtils,
  notificationsUtil: NotificationsUtil,
  rabbitMQUtil : RabbitMQUtil,
  sieauParametersDao: SieauParametersDao,
  logUtil: LogUtil) {

  /**
   * Only cmsId is required, and it must be an integer; the four other fields may be absent and
   * then become None.
   */
  val cmsSendMultiRead: Reads[(Int, Option[Seq[String]], Option[Seq[String]], Option[Seq[String]], Option[String])] = (
    (JsPath \ "cmsId").read[Int] and
      (JsPath \ "emails").readNullable[Seq[String]] and
      (JsPath \ "phoneNumbers").readNullable[Seq[String]] and
      (JsPath \ "logins").readNullable[Seq[String]] and
      (JsPath \ "app").readNullable[String]
    ).tupled

  /**
    * Send a Cms_multi
    *
    * @param message Cms_multi at JSON format
    * @param headers Headers of request
    * @param module Module name
    * @param user User who send the Cms_multi
    * @return JSON result with a status code, as a string
    */
  def sendCmsMultiAlert(message: JsValue, headers: Map[String, Any], module: String, user :String): String = {
    message.validate(cmsSendMultiRead).fold(
      invalid = { error =>
        logUtil.error("Error validate Json to send cms :\n" + JsError.toJson(error).toString())
        // The code is placed in the JSON body; the caller gets a string, not an HTTP response.
        Json.obj("error" -> 400).toString
      },
      valid = {
        case (cmsId, emails, phoneNumbers, logins, app) =>
          cmsDao.get(cmsId) match {
            case Some(cms) =>
              // An absent list and an empty list are treated alike: no mail is sent.
              if (emails.isDefined && emails.get.nonEmpty) {
                val from = envOrElse("MAIL_FROM","contact@sender.example")
                // Only the last attached document is used, even if the item has several.
                val doc = if(cms.cmsDocument.nonEmpty)cms.cmsDocument.last.path else None
                val message = sendUtils.getCmsEmailToSend(cms)
                // A missing parameter counts as false, so mails then go through the queue.
                if(sieauParametersDao.getBoolean("sendEthicMail").getOrElse(false)) {
                  mailUtils.sendMailSendEhic(emails.get, cms.title, message)
                } else {
                  // One queue message is published per address, so each recipient gets a separate
                  // mail.
                  emails.get.foreach(email => {
                    val body: JsObject = Json.obj(
                      "message" -> message,
                      "subject" -> cms.title,
                      "from" -> from,
                      "to" -> email,
                      "isHtml" -> true,
                      "attach" -> doc
                    )
                     rabbitMQUtil.sendTopic(MailRouting.MAIL_SEND, body.toString())
                  })
                }
              }
              if (phoneNumbers.isDefined && phoneNumbers.get.nonEmpty) {
                // For a title "Flood" and no subtitle, the text is "[Flood] ".
                val smsMessage = "[" + cms.title + "] " + cms.subtitle.getOrElse("")
                smsUtils.sendSms(smsMessage, phoneNumbers.get)
              }
              // Logins given without an app are skipped silently.
              if (logins.isDefined && logins.get.nonEmpty && app.isDefined) {
                // The notification body uses the subtitle, then the comment, then an empty string.
                notificationsUtil.sendNotif(Some(cms.title), Some(cms.subtitle.getOrElse(cms.comment.getOrElse(""))), logins, app.get)
              }
              // Success is reported even when no channel was used.
              Json.obj("success" -> 200).toString
            case None =>
              logUtil.error("Error sending cms, cms not found : " + cmsId)
              Json.obj("error" -> 404).toString
          }
      }
    )
  }
}
