/*
 * Stores medium configs keyed by organization and medium, plus one preferred medium that is shared
 * across organizations. The Live class holds both in Refs that its layer creates.
 * getPreferredMediumConfig chains them: it reads the preferred medium and then looks up that
 * medium's config for the given organization. An organization lacking a config for the preferred
 * medium therefore gets None.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.alerting.{AlertingMediumConfig, AlertingMediumSummary, Medium}
import io.alrelin.core.domain.organization.OrganizationId
import zio.{Ref, Task, ULayer, ZIO, ZLayer}

trait AlertingMediumRepository {
  def getMediumConfigByType(organizationId: OrganizationId, medium: Medium): Task[Option[AlertingMediumConfig]]
  def getPreferredMediumConfig(organizationId: OrganizationId): Task[Option[AlertingMediumConfig]]
  def list(organizationId: OrganizationId): Task[List[AlertingMediumSummary]]
  def createOrUpdateByType(organizationId: OrganizationId, config: AlertingMediumConfig, update: Boolean): Task[Unit]
  def deleteByType(organizationId: OrganizationId, medium: Medium): Task[Unit]
  def setPreferredMedium(medium: Medium): Task[Unit]
}

/**
 * Keeps the configs in memory, by organization and medium. One medium is preferred for the whole
 * back end.
 */
final class AlertingMediumRepositoryLive(
    configs: Ref[Map[(OrganizationId, Medium), AlertingMediumConfig]],
    preferred: Ref[Option[Medium]]
) extends AlertingMediumRepository {

  override def getMediumConfigByType(organizationId: OrganizationId, medium: Medium): Task[Option[AlertingMediumConfig]] =
    configs.get.map(_.get((organizationId, medium)))

  override def getPreferredMediumConfig(organizationId: OrganizationId): Task[Option[AlertingMediumConfig]] =
    preferred.get.flatMap {
      case Some(medium) => getMediumConfigByType(organizationId, medium)
      case None         => ZIO.none
    }

  /**
   * Media come out in Medium.values order, Slack before Teams, so the tests can compare with a
   * fixed list.
   */
  override def list(organizationId: OrganizationId): Task[List[AlertingMediumSummary]] = for {
    all       <- configs.get
    preferred <- preferred.get
  } yield Medium.values.toList.filter(medium => all.contains((organizationId, medium))).map { medium =>
    AlertingMediumSummary(medium, preferred.contains(medium))
  }

  /**
   * With update false, an existing config for the same medium is kept. With update true, or when
   * none exists, the new config is stored.
   */
  override def createOrUpdateByType(organizationId: OrganizationId, config: AlertingMediumConfig, update: Boolean): Task[Unit] =
    configs.update { all =>
      val key = (organizationId, config.medium)
      if (update || !all.contains(key)) all.updated(key, config) else all
    }

  /**
   * Removing an absent key changes nothing. The preferred medium is left as it was, so
   * getPreferredMediumConfig then gives None for this organization.
   */
  override def deleteByType(organizationId: OrganizationId, medium: Medium): Task[Unit] =
    configs.update(_ - ((organizationId, medium)))

  /**
   * This is not per organization: setting Teams makes Teams preferred for every organization.
   */
  override def setPreferredMedium(medium: Medium): Task[Unit] =
    preferred.set(Some(medium))
}

object AlertingMediumRepositoryLive {
  /**
   * Each build of this layer yields empty, unshared state.
   */
  def layer: ULayer[AlertingMediumRepository] =
    ZLayer {
      for {
        configs   <- Ref.make(Map.empty[(OrganizationId, Medium), AlertingMediumConfig])
        preferred <- Ref.make(Option.empty[Medium])
      } yield new AlertingMediumRepositoryLive(configs, preferred)
    }
}
