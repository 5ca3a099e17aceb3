/*
 * Stores, reads and deletes an organization's Slack config through the alerting medium repository,
 * and uses its token for Slack calls that list channels, look up user emails and test connections.
 * Repository and client failures become defects through orDie, so callers see only NotFound when
 * no Slack config is stored.
 */
package io.alrelin.alerting.slack.service

import io.alrelin.admin.domain.models.alerting.Medium.Slack
import io.alrelin.admin.domain.models.alerting.SlackConfig
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.alerting.slack.SlackClient
import io.alrelin.alerting.slack.SlackClient.{AuthInfoResponse, Channel}
import io.alrelin.alerting.slack.service.SlackConfigService.NotFound
import io.alrelin.core.domain.organization.OrganizationId
import zio.UIO

final class SlackConfigServiceLive(repository: AlertingMediumRepository, client: SlackClient) extends SlackConfigService {

  override def createOrUpdateConfig(organization: OrganizationId, slackConfig: SlackConfig): UIO[Unit] = {
    repository.createOrUpdateByType(organization, slackConfig, true).orDie
  }

  override def getConfig(organizationId: OrganizationId): zio.IO[NotFound, SlackConfig] =
    // The lookup can yield None or a config that is not a SlackConfig; collect turns both into
    // NotFound, so only a stored SlackConfig succeeds.
    repository
      .getMediumConfigByType(organizationId, Slack)
      .orDie
      .collect(NotFound("Slack config not found")) { case Some(slack: SlackConfig) =>
        slack
      }

  override def removeConfig(organization: OrganizationId): UIO[Unit] =
    repository.deleteByType(organization, Slack).orDie

  /**
   * Uses the given config, not the stored one, so a token can be checked before it is saved.
   */
  override def testConnection(slackConfig: SlackConfig): UIO[AuthInfoResponse] =
    client.authTest(slackConfig.token).orDie

  override def getChannels(organizationId: OrganizationId): zio.IO[NotFound, List[Channel]] = for {
    config   <- getConfig(organizationId)
    // Runs only after getConfig succeeds, so a missing config fails with NotFound before any Slack
    // call is made.
    channels <- client.listChannel(config.token).orDie
  } yield channels

  override def getUserEmail(organizationId: OrganizationId, slackId: String): zio.IO[NotFound, String] = for {
    config <- getConfig(organizationId)
    // Uses the organization's stored token and keeps only the email of the returned user.
    user   <- client.getUser(config.token, slackId).orDie
  } yield user.email

  /**
   * Reads the default organization's config first, so Slack is never marked preferred without a
   * stored config.
   */
  override def setAsPreferred(): zio.IO[NotFound, Unit] = for {
    _ <- getConfig(OrganizationId.defaultOrg)
    _ <- repository.setPreferredMedium(Slack).orDie
  } yield ()

}
