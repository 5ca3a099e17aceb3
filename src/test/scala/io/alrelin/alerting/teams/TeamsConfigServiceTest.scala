/*
 * Tests TeamsConfigService against SlackTeamsStandIn. It covers storing, reading and removing the
 * config, and making Teams preferred, with NotFound when there is no config. testConnection is
 * expected to give Right when the hook took the message and Left otherwise. That holds for a 404
 * from an unknown hook and for a throttling text in a 200 body.
 */
package io.alrelin.alerting.teams

import io.circe.Json
import io.alrelin.admin.domain.models.alerting.{AlertingMediumSummary, Medium, TeamsConfig}
import io.alrelin.alerting.TestWiring._
import io.alrelin.alerting.service.AlertingService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService.NotFound
import io.alrelin.core.domain.organization.OrganizationId
import stubs.SlackTeamsStandIn
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.ZIO
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class TeamsConfigServiceTest extends JUnitRunnableSpec {
  private val org        = OrganizationId.defaultOrg
  /**
   * Stores a TeamsConfig on a hook that SlackTeamsStandIn knows.
   */
  private val configured = teams(_.createOrUpdateConfig(org, teamsConfig))

  private def teams[E, A](f: TeamsConfigService => zio.IO[E, A]) = ZIO.serviceWithZIO[TeamsConfigService](f)

  def spec = suite("TeamsConfigService")(
    test("keeps the Teams config") {
      for {
        _       <- configured
        stored  <- teams(_.getConfig(org))
        _       <- teams(_.removeConfig(org))
        removed <- teams(_.getConfig(org)).flip
      } yield assertTrue(stored == teamsConfig, removed == NotFound("Teams config not found"))
    },
    test("tests a hook: Right when it took the message, Left on an error status") {
      for {
        ok       <- teams(_.testConnection(teamsConfig))
        received <- ZIO.serviceWith[SlackTeamsStandIn](_.receivedAt(teamsHook))
        // testConnection really posts to the hook, so the known hook records one body. The unknown
        // hook is not in teamsHooks and gets a 404, which is expected as Left.
        unknown  <- teams(_.testConnection(TeamsConfig(url("https://acme.webhook.office.com/webhookb2/unknown"))))
      } yield assertTrue(ok == Right(()), received.size == 1, unknown.isLeft)
    },
    test("makes Teams the preferred medium") {
      for {
        _     <- configured *> teams(_.setAsPreferred())
        media <- ZIO.serviceWithZIO[AlertingService](_.listConfiguredMedium(org))
      } yield assertTrue(media == List(AlertingMediumSummary(Medium.Teams, true)))
    },
    test("NotFound from setAsPreferred without a config") {
      for {
        // Without a stored Teams config, setAsPreferred fails instead of setting the medium.
        error <- teams(_.setAsPreferred()).flip
      } yield assertTrue(error == NotFound("Teams config not found"))
    },
    test("testConnection gives Left for a throttling reply in a 200 body") {
      for {
        // The backend answers every request with status 200 and a throttling text. Left shows that
        // testConnection reads the reply body and not only the status.
        result <- teams(_.testConnection(teamsConfig))
      } yield assertTrue(result.isLeft)
    }.provide(over(HttpClientZioBackend.stub.whenAnyRequest.thenRespond("ErrorCode:ApplicationThrottled")))
  ).provide(standIn)
}
