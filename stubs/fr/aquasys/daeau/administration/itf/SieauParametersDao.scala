// Replacement for the outside parameters DAO, on stubs/schema.sql.
package fr.aquasys.daeau.administration.itf

import fr.aquasys.daeau.Database

class SieauParametersDao {
  def getBoolean(parameter: String): Option[Boolean] =
    Database.query("select value from parameters where parameter = ?", parameter)(_.getString(1)).headOption.flatMap(_.toBooleanOption)
}
