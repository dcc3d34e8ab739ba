package fr.aquasys.rabbitmq.api.constant

// Stand-in for the maker's messaging library: the routing keys the project names.

object ExportRouting {
  val EXPORT_QESOUT         = "export.qesout"
  val EXPORT_QESOUT_ACK     = "export.qesout.ack"
  val EXPORT_QESOUT_QUALITO = "export.qesout.qualito"
  val EXPORT_QESOUT_PIEZO   = "export.qesout.piezo"
  val EXPORT_QUESU          = "export.quesu"
  val EXPORT_EDILABO        = "export.edilabo"
  val EXPORT_JOB_FACEBOOK   = "export.job.facebook"
  val EXPORT_TMP_JOB        = "export.tmp.job"
  val EXPORT_EDILABO_RAI    = "export.edilabo.rai"
}
