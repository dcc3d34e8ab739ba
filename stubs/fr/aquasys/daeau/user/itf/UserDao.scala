/*
 * Finds at most one user by login, with admin and metadata kept as optional text.
 */
package fr.aquasys.daeau.user.itf

// Stand-in for the maker's shared data library: the users table.

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class User(login: String, isAdmin: Option[String], metadata: Option[String])

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def get(login: String): Option[User]
}

class AnormUserDao @Inject()(database: Database) extends UserDao {
  override def get(login: String): Option[User] = database.withConnection { implicit c =>
    SQL"SELECT login, admin, metadata FROM users WHERE login = $login"
      .as((str("login") ~ SqlParser.get[Option[String]]("admin") ~ SqlParser.get[Option[String]]("metadata")).map(flatten).singleOpt)
      .map((User.apply _).tupled)
  }
}
