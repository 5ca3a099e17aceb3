/*
 * Sends an alert for an organization to Slack or Teams. sendAlert first picks the medium
 * configuration from the repository: the request's override if given, else the preferred one. It
 * then renders the body with the template engine for that medium. Finally it dispatches on the
 * configuration's type to the Slack or Teams sender. Typed failures are narrowed to this service's
 * Error, and client failures become ServiceUnavailable. The noOp layer does nothing, and live
 * builds the service from its four dependencies.
 */
package io.alrelin.alerting.service

import io.circe.Json
import io.alrelin.admin.domain.dtos.SendAlertRequest
import io.alrelin.admin.domain.models.alerting.{AlertingMediumSummary, Medium, SlackConfig, TeamsConfig}
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.alerting.service.AlertingService.Error
import io.alrelin.alerting.service.AlertingService.Error._
import io.alrelin.alerting.service.TemplateEngine.Error.TemplateNotFound
import io.alrelin.alerting.slack.SlackClient
import io.alrelin.alerting.teams.TeamsClient
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.primitives.types.Url
import zio.{IO, ULayer, URLayer, ZIO, ZLayer}

/**
 * Service in charge of sending an alert to the configured medium. All information needed to send the alert is provided
 * in [[SendAlertRequest]] apart from the medium configuration
 */
trait AlertingService {
  def sendAlert(request: SendAlertRequest): IO[AlertingService.Error, Unit]
  def listConfiguredMedium(organizationId: OrganizationId): IO[AlertingService.Error, List[AlertingMediumSummary]]
}

object AlertingService {
  /**
   * Every call succeeds without contacting any medium, and the listing is always empty.
   */
  def noOp: ULayer[AlertingService] = ZLayer.succeed {
    new AlertingService {
      override def sendAlert(request: SendAlertRequest): IO[AlertingService.Error, Unit]                    = ZIO.unit
      override def listConfiguredMedium(organizationId: OrganizationId): IO[Error, List[AlertingMediumSummary]] =
        ZIO.succeed(List.empty)
    }
  }

  def live: URLayer[TemplateEngine with SlackClient with TeamsClient with AlertingMediumRepository, AlertingService] =
    ZLayer {
      for {
        slackClient         <- ZIO.service[SlackClient]
        teamsClient         <- ZIO.service[TeamsClient]
        alertingRepository  <- ZIO.service[AlertingMediumRepository]
        templateEngine      <- ZIO.service[TemplateEngine]
      } yield new AlertingServiceLive(slackClient, teamsClient, alertingRepository, templateEngine)
    }

  /**
   * Each case has a fixed message, so any detail, such as the medium or template name, is kept
   * only in its fields.
   */
  sealed abstract class Error(message: String) extends Throwable(message)

  object Error {
    case object NoPreferredMediumConfigured                            extends Error("No preferred medium configured")
    final case class MediumNotConfigured(medium: Medium)               extends Error("Medium not configured")
    final case class TemplateNotFound(medium: Medium, name: String)    extends Error("Template not found")
    final case class BadRequest(msg: String)          extends Error("Bad request")
    final case class ServiceUnavailable(msg: String)          extends Error("Service unavailable")
  }
}

final class AlertingServiceLive(
    slackClient: SlackClient,
    teamsClient: TeamsClient,
    alertingRepository: AlertingMediumRepository,
    templateEngine: TemplateEngine
) extends AlertingService {
  override def sendAlert(request: SendAlertRequest): IO[Error, Unit] = {
    for {
      // Find correct medium configuration
      mediumConfig <- (request.mediumOverride match {
                        case Some(medium) =>
                          alertingRepository
                            .getMediumConfigByType(request.organizationId, medium)
                            .someOrFail(MediumNotConfigured(medium))
                        case None         => alertingRepository.getPreferredMediumConfig(request.organizationId).someOrFail(NoPreferredMediumConfigured)
                      })
                      .refineToOrDie[Error]
      // Find the template and apply substitutions
      body         <-
        templateEngine
          .generate(mediumConfig.medium, request.templateName, request.substitutions)
          .mapError { case TemplateNotFound(med, templateName) =>
            AlertingService.Error.TemplateNotFound(med, templateName)
          }
      // Send alert
      _            <- mediumConfig match {
                        case config: SlackConfig => sendSlack(request, body, config)
                        case config: TeamsConfig => sendTeams(request, body, config)
                      }
    } yield ()
  }

  override def listConfiguredMedium(organizationId: OrganizationId): IO[Error, List[AlertingMediumSummary]] =
    // Any repository failure becomes a defect, so this call never fails with a typed error.
    alertingRepository.list(organizationId).orDie

  private def sendSlack(request: SendAlertRequest, body: Json, config: SlackConfig): IO[Error, Unit] =
    (request.channelId, request.hookUrl) match {
      case (Some(channelId), _) =>
        slackClient
          .sendMessage(token = config.token, channel = channelId, msg = body)
          .orElseFail(ServiceUnavailable("Slack is unavailable"))
      case (_, Some(hook))      =>
        // The hook is parsed as a Url only to reject malformed input with BadRequest. The original
        // string is what is passed to sendHook.
        ZIO.fromEither(Url.from(hook)).mapError(BadRequest(_)) *> slackClient
          .sendHook(hook = hook, msg = body)
          .orElseFail(ServiceUnavailable("Slack is unavailable"))
      case _                    => ZIO.fail(BadRequest("channel or hook are required"))
    }

  private def sendTeams(request: SendAlertRequest, body: Json, config: TeamsConfig): IO[Error, Unit] =
    for {
      // A hook in the request replaces the configured one but must parse as a Url. Without one,
      // config.hookUrl is used as is.
      hook <- ZIO
                .fromEither(request.hookUrl match {
                  case Some(url) => Url.from(url)
                  case None      => Right(config.hookUrl)
                })
                .mapError(BadRequest(_))
      // Any client failure is replaced by ServiceUnavailable, and its original cause is discarded.
      _    <- teamsClient.sendHook(hook, body).orElseFail(ServiceUnavailable("Teams is unavailable"))
    } yield ()
}
