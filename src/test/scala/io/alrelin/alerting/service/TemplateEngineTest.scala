/*
 * Tests TemplateEngineLive.generate, which turns a medium, a template name and substitution values
 * into JSON. One test renders the flat "alert" template to a single text field. The other checks
 * that values reach strings nested in arrays and objects, and that the keys "name" and "namespace"
 * each get their own value.
 */
package io.alrelin.alerting.service

import io.circe.Json
import io.alrelin.admin.domain.dtos.Substitutions
import io.alrelin.admin.domain.models.alerting.Medium
import zio.ZIO
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class TemplateEngineTest extends JUnitRunnableSpec {
  private def generate(medium: Medium, name: String, values: (String, String)*) =
    ZIO.serviceWithZIO[TemplateEngine](_.generate(medium, name, Substitutions(values.toMap)))

  def spec = suite("TemplateEngine")(
    test("renders a template") {
      for {
        json <- generate(Medium.Teams, "alert", "title" -> "Down", "message" -> "api is down")
      } yield assertTrue(json == Json.obj("text" -> Json.fromString("Down\napi is down")))
    },
    test("replaces the longest key first, inside arrays and nested objects") {
      for {
        // The checked string is at blocks[0].text.text, so the substitution must reach into an
        // array and then two levels of objects. "api in prod" shows that each of the two keys
        // received its own value.
        json <- generate(Medium.Slack, "nested", "name" -> "api", "namespace" -> "prod")
      } yield assertTrue(json.hcursor.downField("blocks").downN(0).downField("text").get[String]("text") == Right("api in prod"))
    }
  ).provide(TemplateEngineLive.layer)
}
