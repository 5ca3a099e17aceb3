/*
 * Shared fixtures for the alerting tests: the accepted token, one Slack hook, two Teams hooks and
 * a TeamsConfig on the first of those Teams hooks. It also offers two ways to build the services
 * layer from Example: over any given sttp backend, or over a SlackTeamsStandIn that knows the
 * token, channels C01 and C02 and those hooks.
 */
package io.alrelin.alerting

import example.Example.services
import io.alrelin.admin.domain.models.alerting.TeamsConfig
import io.alrelin.alerting.service.AlertingService
import io.alrelin.alerting.slack.SlackClient.{Channel, SlackUser}
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.primitives.types.Url
import stubs.SlackTeamsStandIn
import sttp.client3.SttpBackend
import zio.{Task, ULayer, ZLayer}

/** The services wired as the example wires them, over the stand-in for Slack and Teams or over a given backend. */
object TestWiring {
  type Services = AlertingService & SlackConfigService & TeamsConfigService

  val token     = "xoxp-test"
  val slackHook = "https://hooks.slack.com/services/T1/B1/x"
  val teamsHook = "https://acme.webhook.office.com/webhookb2/a"
  val otherHook = "https://acme.webhook.office.com/webhookb2/b"

  /**
   * Calls .get, which throws when Url.from gives Left, so it suits only texts that Url.from
   * accepts.
   */
  def url(text: String): Url = Url.from(text).toOption.get
  val teamsConfig            = TeamsConfig(url(teamsHook))

  def over(backend: SttpBackend[Task, Any]): ULayer[Services] = ZLayer.succeed(ZioConsoleSttpBackend(backend)) >>> services

  /**
   * >+> keeps the SlackTeamsStandIn in the output so tests can call receivedAt on it. The
   * services' backend comes from that same instance, so the tests read exactly what the services
   * posted.
   */
  val standIn: ULayer[SlackTeamsStandIn & Services] =
    ZLayer.succeed(
      new SlackTeamsStandIn(
        teamName = "Acme",
        teamUrl = "https://acme.slack.com/",
        token = token,
        user = SlackUser("alice", "U01", "alice@acme.test"),
        channels = List(Channel("alerts", "C01"), Channel("ops", "C02")),
        slackHooks = Set(slackHook),
        teamsHooks = Set(teamsHook, otherHook)
      )
    ) >+> (ZLayer.fromFunction((s: SlackTeamsStandIn) => ZioConsoleSttpBackend(s.backend)) >>> services)
}
