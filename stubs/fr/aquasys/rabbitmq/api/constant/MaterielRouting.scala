package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object MaterielRouting {
  val INTEGRATION_MATERIAL_ALL = "materiel.integration.all"
  val MATERIEL_PURGE           = "materiel.purge"
}
