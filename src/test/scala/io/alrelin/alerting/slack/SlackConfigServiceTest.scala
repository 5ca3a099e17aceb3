/*
 * Tests SlackConfigService against SlackTeamsStandIn. It covers storing, reading and removing the
 * config, testing tokens, listing channels, looking up a user's email, and making Slack preferred.
 * It also checks the NotFound error when no config exists. One test swaps in a backend that always
 * answers 500, to show that testConnection then dies rather than failing.
 */
package io.alrelin.alerting.slack

import io.alrelin.admin.domain.models.alerting.{AlertingMediumSummary, Medium, SlackConfig}
import io.alrelin.alerting.TestWiring._
import io.alrelin.alerting.service.AlertingService
import io.alrelin.alerting.slack.SlackClient.{AuthInfoResponse, Channel, ServerError}
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.slack.service.SlackConfigService.NotFound
import io.alrelin.core.domain.organization.OrganizationId
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.ZIO
import zio.test._
import zio.test.Assertion._
import zio.test.junit.JUnitRunnableSpec

class SlackConfigServiceTest extends JUnitRunnableSpec {
  private val org        = OrganizationId.defaultOrg
  /**
   * Stores a config with the token that SlackTeamsStandIn accepts.
   */
  private val configured = slack(_.createOrUpdateConfig(org, SlackConfig(token)))

  /**
   * The helper is generic in the error type, so tests can flip a failure into a value and compare
   * it.
   */
  private def slack[E, A](f: SlackConfigService => zio.IO[E, A]) = ZIO.serviceWithZIO[SlackConfigService](f)

  def spec = suite("SlackConfigService")(
    test("keeps the Slack config") {
      for {
        _       <- configured
        stored  <- slack(_.getConfig(org))
        _       <- slack(_.removeConfig(org))
        // After removeConfig, getConfig fails with NotFound. flip turns that failure into the
        // checked value.
        removed <- slack(_.getConfig(org)).flip
      } yield assertTrue(stored == SlackConfig(token), removed == NotFound("Slack config not found"))
    },
    test("tests a token: Ok for the accepted one, Error for a refused one") {
      for {
        ok      <- slack(_.testConnection(SlackConfig(token)))
        // The backend answers ok false with invalid_auth for any other bearer token.
        // testConnection returns this as an Error value, not as a failure.
        refused <- slack(_.testConnection(SlackConfig("xoxp-wrong")))
      } yield assertTrue(
        ok == AuthInfoResponse.Ok("alice", "Acme", url("https://acme.slack.com/")),
        refused == AuthInfoResponse.Error("invalid_auth")
      )
    },
    test("lists the channels") {
      for {
        _        <- configured
        // Without a smaller limit parameter, conversations.list returns every channel in declared
        // order.
        channels <- slack(_.getChannels(org))
      } yield assertTrue(channels == List(Channel("alerts", "C01"), Channel("ops", "C02")))
    },
    test("looks up the user's email") {
      for {
        _     <- configured
        email <- slack(_.getUserEmail(org, "U01"))
      } yield assertTrue(email == "alice@acme.test")
    },
    test("makes Slack the preferred medium") {
      for {
        _     <- configured *> slack(_.setAsPreferred())
        media <- ZIO.serviceWithZIO[AlertingService](_.listConfiguredMedium(org))
      } yield assertTrue(media == List(AlertingMediumSummary(Medium.Slack, true)))
    },
    test("NotFound without a config from getChannels, getUserEmail and setAsPreferred") {
      // Nothing is stored for the organization, so all three calls are expected to fail with the
      // same NotFound.
      for {
        channels  <- slack(_.getChannels(org)).flip
        email     <- slack(_.getUserEmail(org, "U01")).flip
        preferred <- slack(_.setAsPreferred()).flip
      } yield assertTrue(List(channels, email, preferred).forall(_ == NotFound("Slack config not found")))
    },
    test("testConnection dies with ServerError on a non-2xx status") {
      for {
        // exit captures the defect. dies checks that the 500 surfaced as a ServerError defect, not
        // as a typed error.
        exit <- slack(_.testConnection(SlackConfig(token))).exit
      } yield assert(exit)(dies(isSubtype[ServerError](hasField("httpCode", (_: ServerError).httpCode, equalTo(500)))))
    }.provide(over(HttpClientZioBackend.stub.whenAnyRequest.thenRespondServerError()))
  ).provide(standIn)
}
