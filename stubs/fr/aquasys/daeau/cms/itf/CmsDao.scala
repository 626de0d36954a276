// Replacement for the outside CMS DAOs and their models, on the tables of stubs/schema.sql.
package fr.aquasys.daeau.cms.itf

import fr.aquasys.daeau.Database
import play.api.libs.json.{JsObject, Json}

case class CmsDocument(path: Option[String])

case class Cms(title: String, subtitle: Option[String], comment: Option[String], cmsDocument: Seq[CmsDocument])

class CmsDao {
  def get(cmsId: Int): Option[Cms] =
    Database.query("select title, subtitle, comment from cms where id = ?", cmsId) { rs =>
      Cms(rs.getString(1), Option(rs.getString(2)), Option(rs.getString(3)),
        Database.query("select path from cms_document where cms_id = ? order by id", cmsId)(rs => CmsDocument(Option(rs.getString(1)))))
    }.headOption
}

class CmsMessagesDao {
  def getCMSMessages(cmsId: Long): Seq[JsObject] =
    Database.query("select id, cms_id, message, author from cms_message where cms_id = ? and not archived order by id", cmsId) { rs =>
      Json.obj("id" -> rs.getLong(1), "cmsId" -> rs.getLong(2), "message" -> rs.getString(3), "author" -> Option(rs.getString(4)))
    }

  def addCMSMessage(cmsId: Long, message: String, author: Option[String]): (Int, Long) = {
    val ids = Database.query("insert into cms_message (cms_id, message, author) values (?, ?, ?) returning id",
      cmsId, message, author.orNull)(_.getLong(1))
    (ids.size, ids.head)
  }

  def archiveCMSMessage(id: Long): Int =
    Database.update("update cms_message set archived = true where id = ?", id)
}

class CmsFollowerDao {
  def getCMSFollowers(cmsId: Long): Seq[String] =
    Database.query("select login from cms_follower where cms_id = ? order by login", cmsId)(_.getString(1))

  def addCMSFollower(login: String, cmsId: Long): Int =
    Database.update("insert into cms_follower (login, cms_id) values (?, ?) on conflict do nothing", login, cmsId)

  def deleteCMSFollower(login: String, cmsId: Long): Int =
    Database.update("delete from cms_follower where login = ? and cms_id = ?", login, cmsId)
}
