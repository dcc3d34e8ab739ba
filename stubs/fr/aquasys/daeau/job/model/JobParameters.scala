package fr.aquasys.daeau.job.model

// Stand-in for the maker's shared data library: what is sent to the engine that runs a job, that is the
// fields of domain.JobParameter with the execution id and the engine's options.

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class JobParameters(jobType: String, executionId: Long = 0, routingKey: String = "", debug: Option[Boolean] = None,
                         download: Option[Boolean] = None, message: Option[String] = None, path: Option[String] = None,
                         pathType: Option[String] = None, propertiesFile: Option[Boolean] = None,
                         parameters: Option[Seq[String]] = None, filters: Option[Seq[String]] = None,
                         dataTypes: Option[Seq[String]] = None, alertTypes: Option[Seq[String]] = None,
                         emails: Option[Seq[String]] = None, nextJobId: Option[Long] = None)

object JobParameters {
  implicit val format: Format[JobParameters] = Jsonx.formatCaseClassUseDefaults[JobParameters]
}
