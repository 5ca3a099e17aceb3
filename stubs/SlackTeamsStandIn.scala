/*
 * Stand-in for Slack's Web API (chat.postMessage, auth.test, conversations.list, users.identity)
 * and for Slack and Teams incoming webhooks, which can't be reached from here. It is an sttp
 * backend built on sttp's SttpBackendStub: it answers every request from its own state, a
 * workspace with one accepted token, one user and its channels, and the hooks that it knows, and it
 * records every message posted to a channel or a hook.
 */
package stubs

import io.circe.Json
import io.circe.parser.parse
import io.alrelin.alerting.slack.SlackClient.{Channel, SlackUser}
import sttp.client3.{Request, Response, StringBody, SttpBackend}
import sttp.client3.httpclient.zio.HttpClientZioBackend
import sttp.model.{Method, StatusCode}
import zio.{Task, ZIO}

import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters._

final class SlackTeamsStandIn(
    val teamName: String,
    val teamUrl: String,
    val token: String,
    val user: SlackUser,
    val channels: List[Channel],
    val slackHooks: Set[String],
    val teamsHooks: Set[String]
) {
  // The channel id or hook URL, and the body that it received
  private val received = new ConcurrentLinkedQueue[(String, Json)]()

  def receivedAt(target: String): List[Json] = received.asScala.toList.collect { case (`target`, body) => body }

  val backend: SttpBackend[Task, Any] =
    HttpClientZioBackend.stub.whenAnyRequest.thenRespondF(request => ZIO.attempt(answer(request)))

  private def answer(request: Request[_, _]): Response[String] = {
    val body = request.body match {
      case StringBody(text, _, _) => parse(text).getOrElse(Json.fromString(text))
      case _                      => Json.Null
    }
    val target = request.uri.toString
    if (request.uri.host.contains("slack.com") && request.uri.path.headOption.contains("api"))
      Response(slackApi(request, body).noSpaces, StatusCode.Ok)
    else if (request.method == Method.POST && slackHooks.contains(target)) record(target, body, "ok")
    else if (request.method == Method.POST && teamsHooks.contains(target)) record(target, body, "1")
    else Response("", StatusCode.NotFound)
  }

  private def record(target: String, body: Json, reply: String): Response[String] = {
    received.add((target, body))
    Response(reply, StatusCode.Ok)
  }

  private def slackApi(request: Request[_, _], body: Json): Json =
    if (!request.header("Authorization").contains(s"Bearer $token")) failure("invalid_auth")
    else
      request.uri.path.lastOption match {
        case Some("chat.postMessage") =>
          body.hcursor.get[String]("channel").toOption.filter(id => channels.exists(_.id == id)) match {
            case Some(channel) =>
              received.add((channel, body))
              Json.obj("ok" -> Json.True)
            case None => failure("channel_not_found")
          }
        case Some("auth.test") =>
          Json.obj(
            "ok"   -> Json.True,
            "url"  -> Json.fromString(teamUrl),
            "team" -> Json.fromString(teamName),
            "user" -> Json.fromString(user.name)
          )
        case Some("conversations.list") =>
          val limit = request.uri.paramsMap.get("limit").flatMap(_.toIntOption).getOrElse(channels.size)
          Json.obj(
            "ok"       -> Json.True,
            "channels" -> Json.arr(channels.take(limit).map(c => Json.obj("id" -> Json.fromString(c.id), "name" -> Json.fromString(c.name))): _*)
          )
        case Some("users.identity") =>
          Json.obj(
            "ok"   -> Json.True,
            "user" -> Json.obj("name" -> Json.fromString(user.name), "id" -> Json.fromString(user.id), "email" -> Json.fromString(user.email))
          )
        case _ => failure("unknown_method")
      }

  private def failure(error: String): Json = Json.obj("ok" -> Json.False, "error" -> Json.fromString(error))
}
