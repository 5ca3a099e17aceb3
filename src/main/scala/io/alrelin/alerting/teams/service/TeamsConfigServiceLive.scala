/*
 * Implements the Teams config service over the alerting-medium repository and the Teams webhook
 * client. Repository failures become defects through orDie, so the typed error channel carries
 * only NotFound from lookups. setAsPreferred runs getConfig first as a guard, so a missing config
 * stops it before the preferred medium is written.
 */
package io.alrelin.alerting.teams.service

import io.circe.Json
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.admin.domain.models.alerting.Medium.Teams
import io.alrelin.admin.domain.models.alerting.TeamsConfig
import io.alrelin.alerting.teams.TeamsClient
import io.alrelin.alerting.teams.service.TeamsConfigService.{Error, NotFound}
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, ZIO}

final class TeamsConfigServiceLive(repository: AlertingMediumRepository, client: TeamsClient) extends TeamsConfigService {

  override def createOrUpdateConfig(organization: OrganizationId, teamsConfig: TeamsConfig): IO[Error, Unit] =
    repository
      // we force update to true here
      .createOrUpdateByType(organization, teamsConfig, true)
      .orDie

  override def getConfig(organizationId: OrganizationId): IO[NotFound, TeamsConfig] = repository
    .getMediumConfigByType(organizationId, Teams)
    .orDie
    .collect(NotFound("Teams config not found")) { case Some(teams: TeamsConfig) =>
      teams
    }

  override def removeConfig(organization: OrganizationId): IO[Error, Unit] = repository
    .deleteByType(organization, Teams)
    .orDie

  override def testConnection(teamsConfig: TeamsConfig): IO[Error, Either[String, Unit]] =
    client
      .sendHook(teamsConfig.hookUrl, Json.obj("text" -> Json.fromString("\u2705 Integration with Alrelin is successful!")))
      .asRight
      .catchAll {
        case err: TeamsClient.ServerError => ZIO.succeed(Left(err.message))
        case err: TeamsClient.ClientError => ZIO.die(err.cause)
      }

  override def setAsPreferred(): IO[NotFound, Unit] =
    for {
      _ <- getConfig(OrganizationId.defaultOrg) // checks that a Teams config exists
      _ <- repository.setPreferredMedium(Teams).orDie
    } yield ()
}
