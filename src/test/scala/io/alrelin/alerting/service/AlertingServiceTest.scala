/*
 * Tests AlertingService.sendAlert against SlackTeamsStandIn. It checks how a medium is chosen
 * (override before preferred), how the target is chosen (request hook before stored hook, Slack
 * channel), and which error each failure gives. It also checks listConfiguredMedium and the noOp
 * layer.
 */
package io.alrelin.alerting.service

import io.circe.Json
import io.alrelin.admin.domain.dtos.{SendAlertRequest, Substitutions}
import io.alrelin.admin.domain.models.alerting.{AlertingMediumSummary, Medium, SlackConfig}
import io.alrelin.alerting.TestWiring._
import io.alrelin.alerting.service.AlertingService.Error._
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.core.domain.organization.OrganizationId
import stubs.SlackTeamsStandIn
import zio.ZIO
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class AlertingServiceTest extends JUnitRunnableSpec {
  private val org = OrganizationId.defaultOrg

  /**
   * Every request renders title "Down" and message "api is down". The defaults use the "alert"
   * template with no override, channel or hook.
   */
  private def request(medium: Option[Medium] = None, template: String = "alert", channel: Option[String] = None, hook: Option[String] = None) =
    SendAlertRequest(org, medium, template, Substitutions(Map("title" -> "Down", "message" -> "api is down")), channel, hook)

  private def send(request: SendAlertRequest) = ZIO.serviceWithZIO[AlertingService](_.sendAlert(request))
  private def received(target: String)        = ZIO.serviceWith[SlackTeamsStandIn](_.receivedAt(target))

  private val slackConfigured = ZIO.serviceWithZIO[SlackConfigService](_.createOrUpdateConfig(org, SlackConfig(token)))
  /**
   * setAsPreferred fails with NotFound unless a Slack config is already stored, so slackConfigured
   * has to run first.
   */
  private val slackPreferred  = slackConfigured *> ZIO.serviceWithZIO[SlackConfigService](_.setAsPreferred())
  private val teamsConfigured = ZIO.serviceWithZIO[TeamsConfigService](_.createOrUpdateConfig(org, teamsConfig))
  /**
   * The "alert" template joins title and message with a newline into a text field. For Teams and
   * Slack hooks, this is the whole body.
   */
  private val alert           = Json.obj("text" -> Json.fromString("Down\napi is down"))

  /**
   * provide on a suite builds the layer separately for each test, so each test starts with an
   * empty repository and nothing recorded.
   */
  def spec = suite("AlertingService")(
    test("sends an alert to a Slack channel of the preferred medium") {
      for {
        _    <- slackPreferred
        _    <- send(request(channel = Some("C01")))
        sent <- received("C01")
      } yield assertTrue(sent == List(Json.obj("channel" -> Json.fromString("C01")).deepMerge(alert)))
    },
    test("lists the configured media") {
      for {
        _     <- slackPreferred *> teamsConfigured
        media <- ZIO.serviceWithZIO[AlertingService](_.listConfiguredMedium(org))
      } yield assertTrue(media == List(AlertingMediumSummary(Medium.Slack, true), AlertingMediumSummary(Medium.Teams, false)))
    },
    test("noOp sends nothing and lists no medium") {
      // noOp replaces the whole layer for this test. sendAlert succeeds without posting, and no
      // medium is listed.
      for {
        _     <- send(request(channel = Some("C01")))
        media <- ZIO.serviceWithZIO[AlertingService](_.listConfiguredMedium(org))
      } yield assertTrue(media.isEmpty)
    }.provide(AlertingService.noOp),
    test("the override beats the preferred medium and Teams posts to the stored hook") {
      for {
        _    <- slackPreferred *> teamsConfigured
        // Slack is preferred but the override picks Teams. With no hook in the request, the post
        // goes to the hook in the stored TeamsConfig.
        _    <- send(request(medium = Some(Medium.Teams)))
        sent <- received(teamsHook)
      } yield assertTrue(sent == List(alert))
    },
    test("Slack posts to the request's hook without a channel") {
      for {
        _    <- slackPreferred
        _    <- send(request(hook = Some(slackHook)))
        sent <- received(slackHook)
      } yield assertTrue(sent == List(alert))
    },
    test("Teams posts to the request's hook, and refuses one that is no URL") {
      for {
        _      <- teamsConfigured
        _      <- send(request(medium = Some(Medium.Teams), hook = Some(otherHook)))
        sent   <- received(otherHook)
        stored <- received(teamsHook)
        // "not a url" is rejected by Url.from, and the test expects BadRequest.
        bad    <- send(request(medium = Some(Medium.Teams), hook = Some("not a url"))).flip
      } yield assertTrue(sent == List(alert), stored.isEmpty, bad.isInstanceOf[BadRequest])
    },
    test("fails with TemplateNotFound, BadRequest without channel or hook, ServiceUnavailable on a Slack error") {
      for {
        _           <- slackPreferred
        // The "missing" template fails with TemplateNotFound for the preferred medium, Slack.
        noTemplate  <- send(request(template = "missing", channel = Some("C01"))).flip
        noTarget    <- send(request()).flip
        // C99 is not a known channel, so chat.postMessage answers ok false with channel_not_found.
        // That reply is expected to become ServiceUnavailable.
        unavailable <- send(request(channel = Some("C99"))).flip
      } yield assertTrue(
        noTemplate == TemplateNotFound(Medium.Slack, "missing"),
        noTarget == BadRequest("channel or hook are required"),
        unavailable.isInstanceOf[ServiceUnavailable]
      )
    },
    test("fails with NoPreferredMediumConfigured when nothing is preferred, MediumNotConfigured for an unset override") {
      for {
        _           <- slackConfigured
        // A stored config alone is not enough: with no preferred medium set, the send fails. A
        // Teams override with no Teams config fails as MediumNotConfigured.
        noPreferred <- send(request(channel = Some("C01"))).flip
        noTeams     <- send(request(medium = Some(Medium.Teams))).flip
      } yield assertTrue(noPreferred == NoPreferredMediumConfigured, noTeams == MediumNotConfigured(Medium.Teams))
    }
  ).provide(standIn)
}
