// Replacement for the outside data layer: JDBC on DB_URL, for the DAOs of stubs/.
package fr.aquasys.daeau

import java.sql.{DriverManager, PreparedStatement, ResultSet}

import scala.util.Properties.envOrElse
import scala.util.Using

object Database {
  private lazy val connection = DriverManager.getConnection(envOrElse("DB_URL", "jdbc:postgresql://localhost/cms"),
    envOrElse("DB_USER", "cms"), envOrElse("DB_PASSWORD", "cms"))

  private def statement(sql: String, params: Seq[Any]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    params.zipWithIndex.foreach { case (param, i) => statement.setObject(i + 1, param) }
    statement
  }

  def query[A](sql: String, params: Any*)(read: ResultSet => A): Seq[A] = Using.resource(statement(sql, params)) { statement =>
    val rs = statement.executeQuery()
    Iterator.continually(rs).takeWhile(_.next()).map(read).toList
  }

  def update(sql: String, params: Any*): Int = Using.resource(statement(sql, params))(_.executeUpdate())
}
