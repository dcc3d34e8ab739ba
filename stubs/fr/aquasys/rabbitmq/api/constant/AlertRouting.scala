/*
 * Holds only routing-key strings; nothing here publishes or consumes.
 */
package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object AlertRouting {
  val ALERT_PLUVIO                              = "alert.pluvio"
  val ALERT_HYDRO                               = "alert.hydro"
  val ALERT_PIEZO                               = "alert.piezo"
  val ALERT_MODEL_CALCULATION                   = "alert.model.calculation"
  val ALERT_MODEL_CALCULATION_MANUALLY          = "alert.model.calculation.manually"
  val ALERT_SITUATION_MAP_MANUALLY_CALCULATION  = "alert.situation.map.manually.calculation"
  val ALERT_SITUATION_MAP_SCHEDULED_CALCULATION = "alert.situation.map.scheduled.calculation"
}
