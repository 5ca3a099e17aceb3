/*
 * Builds the alerting services over the sttp backend of a SlackTeamsStandIn, then runs one program
 * against them. The program stores a Slack config for the default organization, tests its token,
 * makes Slack the preferred medium, sends the "alert" template to channel C01, and prints what the
 * backend recorded for C01. The order of these steps is needed. A request with no medium override
 * goes to the preferred medium, and setAsPreferred only works once a config is stored.
 */
package example

import io.alrelin.admin.domain.dtos.{SendAlertRequest, Substitutions}
import io.alrelin.admin.domain.models.alerting.SlackConfig
import io.alrelin.admin.repository.AlertingMediumRepositoryLive
import io.alrelin.alerting.slack.SlackClient.{Channel, SlackUser}
import io.alrelin.alerting.service.{AlertingService, TemplateEngineLive}
import io.alrelin.alerting.slack.SlackClientLive
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.TeamsClientLive
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import stubs.SlackTeamsStandIn
import zio.{Console, URLayer, ZIO, ZIOAppDefault, ZLayer}

/** Wires the alerting services as a back end would, over the stand-in for Slack, and sends one alert. */
object Example extends ZIOAppDefault {

  /** The alerting services over the back end's sttp backend. */
  val services: URLayer[ZioConsoleSttpBackend, AlertingService & SlackConfigService & TeamsConfigService] =
    // makeSome leaves ZioConsoleSttpBackend as the only input and wires the other seven layers by
    // type. The repository layer makes fresh Refs on each build, so each provide starts with no
    // configs and no preferred medium.
    ZLayer.makeSome[ZioConsoleSttpBackend, AlertingService & SlackConfigService & TeamsConfigService](
      TemplateEngineLive.layer,
      SlackClientLive.layer,
      TeamsClientLive.layer,
      AlertingMediumRepositoryLive.layer,
      AlertingService.live,
      SlackConfigService.live,
      TeamsConfigService.live
    )

  /**
   * The backend accepts only this token and knows only channel C01. It knows no hooks, so a hook
   * post would get a 404.
   */
  private val standIn = new SlackTeamsStandIn(
    teamName = "Acme",
    teamUrl = "https://acme.slack.com/",
    token = "xoxp-example",
    user = SlackUser("alice", "U01", "alice@acme.test"),
    channels = List(Channel("alerts", "C01")),
    slackHooks = Set.empty,
    teamsHooks = Set.empty
  )

  private val program = for {
    _           <- ZIO.serviceWithZIO[SlackConfigService] { service =>
                     // testConnection is given the config directly, so it checks the token whether
                     // or not it was stored.
                     service.createOrUpdateConfig(OrganizationId.defaultOrg, SlackConfig(standIn.token)) *>
                       service.testConnection(SlackConfig(standIn.token)).tap(r => Console.printLine(s"Connection: $r")) *>
                       service.setAsPreferred()
                   }
    // There is no override and no hook, so the preferred medium (Slack) posts to C01. The Slack
    // body holds the channel plus text "Disk almost full\nOnly 3% left on /data".
    _           <- ZIO.serviceWithZIO[AlertingService](
                     _.sendAlert(
                       SendAlertRequest(
                         OrganizationId.defaultOrg,
                         None,
                         "alert",
                         Substitutions(Map("title" -> "Disk almost full", "message" -> "Only 3% left on /data")),
                         Some("C01"),
                         None
                       )
                     )
                   )
    // receivedAt keeps only the bodies recorded for that target, in arrival order.
    _           <- ZIO.foreach(standIn.receivedAt("C01"))(body => Console.printLine(s"Slack received on C01: ${body.spaces2}"))
  } yield ()

  /**
   * The backend value is wrapped in a layer and fed into services with >>>, so the services'
   * requests reach the standIn's answer method.
   */
  override def run = program.provide(ZLayer.succeed(ZioConsoleSttpBackend(standIn.backend)) >>> services)
}
