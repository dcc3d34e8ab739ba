/*
 * Maps each job type constant to the routing key that identifies where that job's messages go. The
 * map is a single immutable table, built once when the object is first accessed. Its keys come
 * from the job type constants, and its values come from routing constants for integration, export,
 * referential, alert, piezometry, material and quality.
 */
package util

import fr.aquasys.rabbitmq.api.constant._
import fr.aquasys.rabbitmq.util.JobType._

/**
 * Holds only the lookup table below and has no methods, so there is no state to set up and no
 * order of calls to follow.
 */
object JobTypeUtil{


  /**
   * Although it is named like a method, this is a Map value. Calling getRoutingKey(jobType)
   * applies the map directly and throws NoSuchElementException for any job type not listed here.
   * Callers that may receive an unlisted type should use getRoutingKey.get(jobType) to get an
   * Option instead. Every new job type that has to be dispatched needs an entry here. If the same
   * job type constant appears twice, the later pair silently replaces the earlier one, because the
   * Map(...) factory keeps the last value for a duplicate key. SEQEAU is the one entry whose
   * routing key is written as a string literal rather than taken from a routing constant.
   */
  val getRoutingKey: Map[String, String] = Map[String, String](
    WS_ADES_QUALITO -> IntegrationEngineRouting.INTEGRATION_ADES_SIQ,
    WS_ADES_PIEZO -> IntegrationEngineRouting.INTEGRATION_ADES_SIES,
    CHECK_PIEZO -> IntegrationEngineRouting.INTEGRATION_CHECK_PIEZO,
    SEQEAU -> "integration.seqeau",
    SYNOP -> IntegrationEngineRouting.INTEGRATION_SYNOP,
    LIGURA -> IntegrationEngineRouting.INTEGRATION_LIGURA,
    HYDRO -> IntegrationEngineRouting.INTEGRATION_HYDRO,
    SURFACE_QUALITOMETER -> IntegrationEngineRouting.INTEGRATION_SURFACE_QUALITOMETER,
    TIDEGAUGE -> IntegrationEngineRouting.INTEGRATION_TIDEGAUGE,
    TAP_WATER -> IntegrationEngineRouting.INTEGRATION_TAP_WATER,
    QUESU -> IntegrationEngineRouting.INTEGRATION_QUESU,
    QUESOUT -> ExportRouting.EXPORT_QESOUT,
    QUESOUT_ACK -> ExportRouting.EXPORT_QESOUT_ACK,
    SEBA -> IntegrationEngineRouting.INTEGRATION_SEBA,
    EDILABO -> IntegrationEngineRouting.INTEGRATION_EDILABO,
    QESOUT_QUALITO -> ExportRouting.EXPORT_QESOUT_QUALITO,
    QESOUT_PIEZO -> ExportRouting.EXPORT_QESOUT_PIEZO,
    QUESU_EXPORT -> ExportRouting.EXPORT_QUESU,
    EDILABO_EXPORT -> ExportRouting.EXPORT_EDILABO,
    ERA5 -> IntegrationEngineRouting.INTEGRATION_ERA5_JOB,
    INTEGRATION_SCADA -> IntegrationEngineRouting.INTEGRATION_SCADA_PIEZO,
    INTEGRATION_AQUABOX_PIEZO -> IntegrationEngineRouting.INTEGRATION_AQUABOX_PIEZO,
    REFERENCIAL_PARAMETER_PURGE -> ReferencialRouting.PARAMETER_JOB_PURGE,
    ALERT_PLUVIO -> AlertRouting.ALERT_PLUVIO,
    ALERT_HYDRO -> AlertRouting.ALERT_HYDRO,
    ALERT_PIEZO -> AlertRouting.ALERT_PIEZO,
    MODEL_CALCULATION -> AlertRouting.ALERT_MODEL_CALCULATION,
    MODEL_CALCULATION_MANUALLY -> AlertRouting.ALERT_MODEL_CALCULATION_MANUALLY,
    SITUATION_MAP_MANUALLY_CALCULATION -> AlertRouting.ALERT_SITUATION_MAP_MANUALLY_CALCULATION,
    SITUATION_MAP_SCHEDULED_CALCULATION -> AlertRouting.ALERT_SITUATION_MAP_SCHEDULED_CALCULATION,
    PIEZO_INDICATORS_CALCULATION -> PiezometryRouting.PIEZOMETRY_JOB_INDICATORS_CALCULATION,
    POST_FACEBOOK -> ExportRouting.EXPORT_JOB_FACEBOOK,
    CITY_CENTERS -> IntegrationEngineRouting.INTEGRATION_CITY_CENTERS,
    INFO_TERRE_BOREHOLES_DEPARTMENT -> IntegrationEngineRouting.INTEGRATION_INFO_TERRE_BOREHOLE_DEPARTMENT,
    CSV_ALL -> IntegrationEngineRouting.INTEGRATION_CSV_ALL,
    PARATRONIC_LNS_XML -> IntegrationEngineRouting.INTEGRATION_PARATRONIC_LNS_XMS,
    MIS_FILES -> IntegrationEngineRouting.INTEGRATION_MIS,
    INTEGRATION_HUBEAU_PIEZOMETRY -> IntegrationEngineRouting.INTEGRATION_HUBEAU_PIEZOMETRY,
    INTEGRATION_HUBEAU_QUALITY -> IntegrationEngineRouting.INTEGRATION_HUBEAU_QUALITY,
    MAIL_UPLOAD_TO_FTP -> IntegrationEngineRouting.INTEGRATION_MAIL_UPLOAD_TO_FTP,
    VEOLIA_PORTAL_TO_FTP -> IntegrationEngineRouting.INTEGRATION_VEOLIAPORTAL_TO_FTP,
    DISTANT_FTP -> IntegrationEngineRouting.INTEGRATION_DISTANT_FTP,
    IMPORT_QESOUT_P -> IntegrationEngineRouting.INTEGRATION_FICHIER_QSOUT_PIEZO,
    IMPORT_QESOUT_Q -> IntegrationEngineRouting.INTEGRATION_FICHIER_QSOUT_QUALITY,
    IMPORT_QESU -> IntegrationEngineRouting.INTEGRATION_FICHIER_QUESU,
    IMPORT_EDILABO -> IntegrationEngineRouting.INTEGRATION_FICHIER_EDILABO,
    IMPORT_MATERIEL -> MaterielRouting.INTEGRATION_MATERIAL_ALL,
    OUTLIER_QUALITY -> QualityRouting.QUALITY_JOB_OUTLIER,
    VEOLIA -> IntegrationEngineRouting.INTEGRATION_VEOLIA,
    WEATHER_MEASURES -> IntegrationEngineRouting.INTEGRATION_WEATHER_MEASURES,
    INTEGRATION_AQUADB_SELECTION -> IntegrationEngineRouting.INTEGRATION_AQUADB_SELECTION,
    PIVEAU_SIAPLAB -> IntegrationEngineRouting.INTEGRATION_QGI_SIAPLAB,
    PIVEAU -> IntegrationEngineRouting.INTEGRATION_QGI_PIVEAU,
    INTEGRATION_VEOLIA_VOLUME -> IntegrationEngineRouting.INTEGRATION_VEOLIA_VOLUME,
    LOW_WATER -> IntegrationEngineRouting.INTEGRATION_LOW_WATER,
    INTEGRATION_SAUR_VOLUME -> IntegrationEngineRouting.INTEGRATION_SAUR_VOLUME,
    EXPORT_TMP -> ExportRouting.EXPORT_TMP_JOB,
    CALYPSO -> IntegrationEngineRouting.INTEGRATION_CALYPSO,
    ACTIVITY -> IntegrationEngineRouting.INTEGRATION_ACTIVITY,
    IMPORT_RSDE -> IntegrationEngineRouting.INTEGRATION_FICHIER_RSDE,
    EXPORTEDILABORAI -> ExportRouting.EXPORT_EDILABO_RAI,
    ESTABLISHMENT -> IntegrationEngineRouting.INTEGRATION_ESTABLISHMENT,
    JOB_PURGE_M -> MaterielRouting.MATERIEL_PURGE,
    JOB_PURGE_Q -> IntegrationEngineRouting.INTEGRATION_PURGE_QUALITY,
    JOB_EXECUTION_PURGE -> IntegrationEngineRouting.JOB_PURGE_PROCESS,
    CONTRIBUTOR_SYNCHRO -> IntegrationEngineRouting.INTEGRATION_CONTRIBUTOR_SYNCHRO,
    DDASSDISTRI -> IntegrationEngineRouting.INTEGRATION_FICHIER_DDASSDISTRI
  )
}
