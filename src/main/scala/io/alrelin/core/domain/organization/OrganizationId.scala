/*
 * Wraps an organization's id. defaultOrg is the one used by the example and the tests.
 */
package io.alrelin.core.domain.organization

final case class OrganizationId(value: String)

object OrganizationId {
  val defaultOrg: OrganizationId = OrganizationId("default")
}
