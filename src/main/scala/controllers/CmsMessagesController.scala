/*
 * Handles CMS message and follower requests. Each method validates its JSON payload against a
 * Reads, then either logs the validation errors and returns {"error":400}, or calls a DAO and
 * serializes the result to a JSON string. Message operations go to CmsMessagesDao and follower
 * operations to CmsFollowerDao; both are injected along with the logger. Write operations reply
 * with values under "insert", "update" or "delete" keys.
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.cms.itf.{CmsFollowerDao, CmsMessagesDao}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import utils.CommonReadUtil._

@Singleton
class CmsMessagesController @Inject() (implicit logUtil: LogUtil,
                                       cmsMessagesDao: CmsMessagesDao,
                                       cmsFollowDao: CmsFollowerDao) {
  /**
   * Reads the payload as (cmsId, message, author). For example, {"cmsId":3,"message":"hi"} yields
   * (3, "hi", None), because author is optional and a missing author is not an error.
   */
  val cmsMessage: Reads[(Long, String, Option[String])] = (
    (JsPath \ "cmsId").read[Long] and
      (JsPath \ "message").read[String] and
      (JsPath \ "author").readNullable[String]
    ).tupled
  /**
   * Both login and cmsId are required, so a payload without either of them fails validation.
   */
  val loginAndCmsId: Reads[(String, Long)] = (
    (JsPath \ "login").read[String] and
      (JsPath \ "cmsId").read[Long]
    ).tupled

  def getCMSMessages(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Uses idReads from CommonReadUtil, the same id reader used by archiveCMSMessage and
    // getCMSFollowers.
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      id => {
        Json.toJson(cmsMessagesDao.getCMSMessages(id)).toString()
      }
    )
  }

  def addCMSMessage(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(cmsMessage).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      cmsMessage => {
        // Only the first element of the tuple returned by the DAO is sent under "insert", and
        // "update" is fixed at 0.
        Json.obj("insert" -> cmsMessagesDao.addCMSMessage(cmsMessage._1, cmsMessage._2, cmsMessage._3)._1,
          "update" -> 0).toString()
      }
    )
  }

  def archiveCMSMessage(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      id => {
        // Archiving is reported as an update, with "insert" fixed at 0.
        Json.obj( "insert" -> 0,
          "update" -> cmsMessagesDao.archiveCMSMessage(id)).toString()
      }
    )
  }

  def getCMSFollowers(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idReads).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      id => {
        Json.toJson(cmsFollowDao.getCMSFollowers(id)).toString()
      }
    )
  }

  def addCMSFollower(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(loginAndCmsId).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      userAndCMSId => {
        Json.obj( "insert" -> cmsFollowDao.addCMSFollower(userAndCMSId._1, userAndCMSId._2),
          "update" -> 0).toString()
      }
    )
  }

  def deleteCMSFollower(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(loginAndCmsId).fold(
      error => {
        logUtil.error(s"Can't read cms category :\n${JsError.toJson(error).toString()}")
        Json.obj("error" -> 400).toString()
      },
      userAndCMSId => {
        // The DAO's result is sent under a "delete" key, with no insert or update fields.
        Json.obj( "delete" -> cmsFollowDao.deleteCMSFollower(userAndCMSId._1, userAndCMSId._2)).toString()
      }
    )
  }
}
