/*
 * Each query runs on the caller's connection and filters on the execution id; the analysis and
 * parameter counts take station ids such as getQualitometerCode returns, and give 0 without
 * querying when that list is empty.
 */
package fr.aquasys.daeau.job.itf

// Stand-in for the maker's shared data library: what an execution brought into the quality tables
// (qualitometres_points_operations, qualitometres_points_analyses) and its error and warning lines,
// read on the caller's connection.

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.{JobLog, JobState}

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  def countStationWC(jobExecutionId: Long)(implicit c: Connection): Int
  def countOperationWC(jobExecutionId: Long)(implicit c: Connection): Int
  def getQualitometerCode(jobExecutionId: Long)(implicit c: Connection): Seq[Long]
  def countAnalyseWC(qualitometers: Seq[Long], jobExecutionId: Long)(implicit c: Connection): Int
  def countParameterWC(qualitometers: Seq[Long], jobExecutionId: Long)(implicit c: Connection): Int
  def getErrorWC(jobExecutionId: Long)(implicit c: Connection): Seq[JobLog]
  def getWarningWC(jobExecutionId: Long)(implicit c: Connection): Seq[JobLog]
}

class AnormJobExecutionDao extends JobExecutionDao {
  override def countStationWC(jobExecutionId: Long)(implicit c: Connection): Int =
    SQL"SELECT count(DISTINCT idqualitometre) FROM qualitometres_points_operations WHERE jobexecutionid = $jobExecutionId"
      .as(scalar[Int].single)

  override def countOperationWC(jobExecutionId: Long)(implicit c: Connection): Int =
    SQL"SELECT count(*) FROM qualitometres_points_operations WHERE jobexecutionid = $jobExecutionId".as(scalar[Int].single)

  override def getQualitometerCode(jobExecutionId: Long)(implicit c: Connection): Seq[Long] =
    SQL"SELECT DISTINCT idqualitometre FROM qualitometres_points_operations WHERE jobexecutionid = $jobExecutionId"
      .as(scalar[Long].*)

  override def countAnalyseWC(qualitometers: Seq[Long], jobExecutionId: Long)(implicit c: Connection): Int =
    if (qualitometers.isEmpty) 0
    else SQL"""SELECT count(*) FROM qualitometres_points_analyses
                WHERE jobexecutionid = $jobExecutionId AND idqualitometre IN ($qualitometers)""".as(scalar[Int].single)

  override def countParameterWC(qualitometers: Seq[Long], jobExecutionId: Long)(implicit c: Connection): Int =
    if (qualitometers.isEmpty) 0
    else SQL"""SELECT count(DISTINCT parametre) FROM qualitometres_points_analyses
                WHERE jobexecutionid = $jobExecutionId AND idqualitometre IN ($qualitometers)""".as(scalar[Int].single)

  override def getErrorWC(jobExecutionId: Long)(implicit c: Connection): Seq[JobLog] = journal(jobExecutionId, JobState.ERROR)

  override def getWarningWC(jobExecutionId: Long)(implicit c: Connection): Seq[JobLog] = journal(jobExecutionId, JobState.WARNING)

  /**
   * Selects the journal lines whose commentaire equals the state given, for example "error" for
   * getErrorWC.
   */
  private def journal(jobExecutionId: Long, state: String)(implicit c: Connection): Seq[JobLog] =
    SQL"SELECT * FROM jobs_journal WHERE job_execution_id = $jobExecutionId AND commentaire = $state".as(JobLog.parser.*)
}
