/*
 * Defines per-organization Slack configuration operations and a ZIO layer that builds their
 * implementation from an alerting-medium repository and a Slack client; config writes and
 * connection tests carry no typed error.
 */
package io.alrelin.alerting.slack.service

import io.alrelin.admin.domain.models.alerting.SlackConfig
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.alerting.slack.SlackClient
import io.alrelin.alerting.slack.SlackClient.{AuthInfoResponse, Channel}
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

trait SlackConfigService {
  def createOrUpdateConfig(organization: OrganizationId, slackConfig: SlackConfig): UIO[Unit]
  def removeConfig(organization: OrganizationId): UIO[Unit]

  def getConfig(organization: OrganizationId): IO[SlackConfigService.NotFound, SlackConfig]

  def testConnection(slackConfig: SlackConfig): UIO[AuthInfoResponse]

  def getChannels(organizationId: OrganizationId): IO[SlackConfigService.NotFound, List[Channel]]

  def getUserEmail(organizationId: OrganizationId, slackId: String): IO[SlackConfigService.NotFound, String]

  def setAsPreferred(): IO[SlackConfigService.NotFound, Unit]

}

object SlackConfigService {
  /**
   * Holds only a message, and is the error type of every method here that can fail.
   */
  final case class NotFound(msg: String)

  /**
   * Both dependencies are resolved once when the layer is built, so every call goes through the
   * same repository and client.
   */
  val live: URLayer[AlertingMediumRepository with SlackClient, SlackConfigService] =
    ZLayer(
      for {
        repository <- ZIO.service[AlertingMediumRepository]
        slackClient <- ZIO.service[SlackClient]
      } yield new SlackConfigServiceLive(repository, slackClient)
    )
}
