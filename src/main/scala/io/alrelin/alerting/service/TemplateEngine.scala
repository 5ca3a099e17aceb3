/*
 * Renders alert payloads from JSON templates on the classpath: a resource picked by medium and
 * name is read, parsed with circe, and every "$key" placeholder in its string values is replaced.
 * A missing resource yields TemplateNotFound, while read or parse failures become defects.
 */
package io.alrelin.alerting.service

import io.circe.parser.parse
import io.circe.{Json, JsonNumber, JsonObject}
import io.alrelin.admin.domain.dtos.Substitutions
import io.alrelin.admin.domain.models.alerting.Medium
import zio.{IO, ULayer, ZIO, ZLayer}

import scala.io.Source

trait TemplateEngine:
  def generate(medium: Medium, name: String, substitutions: Substitutions): IO[TemplateEngine.Error, Json]

object TemplateEngine:
  sealed trait Error
  object Error:
    case class TemplateNotFound(medium: Medium, name: String) extends Error

class TemplateEngineLive extends TemplateEngine:

  private def loadTemplate(medium: Medium, name: String): IO[TemplateEngine.Error, String] = ZIO.scoped {
    // The path is the lowercased medium, a slash, then the name plus ".json"; the finalizer closes
    // the source when the scope ends, after mkString has read it.
    ZIO.attemptBlockingIO(Source.fromResource(s"${medium.toString.toLowerCase}/${name}.json")).withFinalizerAuto
      .orElseFail(TemplateEngine.Error.TemplateNotFound(medium, name))
      .flatMap(source =>
        ZIO
          .attemptBlockingIO(source.mkString)
          .orDie
      )
  }

  private def replaceKeyInString(json: Json, key: String, newValue: String): Json =
    // Only string values change, at any depth, and field names pass through untouched; with key
    // "host" and value "db1", "$host up" becomes "db1 up".
    json.foldWith(
      new Json.Folder[Json] {
        override def onNull: Json = Json.Null

        override def onBoolean(value: Boolean): Json = Json.fromBoolean(value)

        override def onNumber(value: JsonNumber): Json = Json.fromJsonNumber(value)

        override def onString(value: String): Json = Json.fromString(value.replace("$" + key, newValue))

        override def onArray(value: Vector[Json]): Json = Json.fromValues(value.map(replaceKeyInString(_, key, newValue)))

        override def onObject(value: JsonObject): Json = Json.fromJsonObject(
          value.mapValues(replaceKeyInString(_, key, newValue))
        )
      }
    )

  override def generate(medium: Medium, name: String, substitutions: Substitutions): IO[TemplateEngine.Error, Json] =
    for
      template <- loadTemplate(medium, name)
      // Invalid template JSON dies instead of failing with an Error.
      parsedTemplate <- ZIO.fromEither(parse(template)).orDie
    yield substitutions.values.toList
      .sortBy(_._1.length)(
        Ordering.Int.reverse
      )                                  // replace substitutions starting by the longest to avoid issue when one key is a substring of another (['XXX','XXXXX'])
      .foldLeft(parsedTemplate)((acc, kv) => replaceKeyInString(acc, kv._1, kv._2))

object TemplateEngineLive:
  /**
   * The engine holds no state, so one shared instance serves the layer.
   */
  def layer: ULayer[TemplateEngine] = ZLayer.succeed(TemplateEngineLive())
