/*
 * Reads every row of parametres as a name with an optional value.
 */
package fr.aquasys.daeau.administration.itf

// Stand-in for the maker's shared data library: the application parameters table.

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class SieauParameter(parameter: String, value: Option[String])

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getAll(): Seq[SieauParameter]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def getAll(): Seq[SieauParameter] = database.withConnection { implicit c =>
    SQL"SELECT parametre, valeur FROM parametres"
      .as((str("parametre") ~ get[Option[String]]("valeur")).map { case p ~ v => SieauParameter(p, v) }.*)
  }
}
