/*
 * Declares the Teams alerting-config service and its ZIO layer: per-organization create or update,
 * removal and lookup, a test message sent to a webhook, and marking Teams as the preferred medium.
 * Error is a sealed trait whose only shown case is NotFound.
 */
package io.alrelin.alerting.teams.service

import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.admin.domain.models.alerting.TeamsConfig
import io.alrelin.alerting.teams.TeamsClient
import io.alrelin.alerting.teams.service.TeamsConfigService.{Error, NotFound}
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, URLayer, ZIO, ZLayer}

trait TeamsConfigService {

  def createOrUpdateConfig(organization: OrganizationId, teamsConfig: TeamsConfig): IO[Error, Unit]
  def removeConfig(organization: OrganizationId): IO[Error, Unit]
  def getConfig(organization: OrganizationId): IO[NotFound, TeamsConfig]
  def testConnection(teamsConfig: TeamsConfig): IO[Error, Either[String, Unit]]

  /** Fails with NotFound if the Teams config is not set
    */
  def setAsPreferred(): IO[NotFound, Unit]
}

object TeamsConfigService {
  sealed trait Error
  final case class NotFound(msg: String) extends Error

  /**
   * Builds one live service from the AlertingMediumRepository and TeamsClient found in the
   * environment; building the layer itself cannot fail.
   */
  val live: URLayer[AlertingMediumRepository & TeamsClient, TeamsConfigService] =
    ZLayer {
      for {
        repository <- ZIO.service[AlertingMediumRepository]
        client     <- ZIO.service[TeamsClient]
      } yield new TeamsConfigServiceLive(repository, client)
    }
}
