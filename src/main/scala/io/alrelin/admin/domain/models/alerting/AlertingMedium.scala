package io.alrelin.admin.domain.models.alerting

import io.alrelin.primitives.types.Url

/** Its lower-cased name is the folder of its templates. */
enum Medium {
  case Slack, Teams
}

sealed trait AlertingMediumConfig {
  def medium: Medium
}

final case class SlackConfig(token: String) extends AlertingMediumConfig {
  val medium: Medium = Medium.Slack
}

final case class TeamsConfig(hookUrl: Url) extends AlertingMediumConfig {
  val medium: Medium = Medium.Teams
}

/** One configured medium of an organization, and whether it is the preferred one. */
final case class AlertingMediumSummary(medium: Medium, preferred: Boolean)
