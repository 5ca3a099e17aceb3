/*
 * Asks for one alert. It names the organization, an optional medium that overrides the preferred
 * one, a template and its values, and a Slack channel or hook target.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.admin.domain.models.alerting.Medium
import io.alrelin.core.domain.organization.OrganizationId

final case class Substitutions(values: Map[String, String])

final case class SendAlertRequest(
    organizationId: OrganizationId,
    mediumOverride: Option[Medium],
    templateName: String,
    substitutions: Substitutions,
    channelId: Option[String],
    hookUrl: Option[String]
)
