/*
 * Wraps the Slack Web API and incoming webhooks behind the SlackClient trait, with SlackClientLive
 * sending every call through one shared sttp backend. Most calls put the token in a bearer
 * Authorization header and decode the JSON reply with circe codecs defined in the companion
 * object. Failure handling differs per method: sendMessage inspects Slack's error fields,
 * listChannel and getUser turn bad replies into defects, and authTest returns a typed Error. The
 * ZLayer in SlackClientLive builds the client from a ZioConsoleSttpBackend service.
 */
package io.alrelin.alerting.slack

import io.circe.Codec
import io.circe.Decoder
import io.circe.Json
import io.circe.derivation.ConfiguredCodec
import io.circe.parser.parse
import io.circe.syntax._
import io.alrelin.alerting.slack.SlackClient.AuthInfoResponse
import io.alrelin.alerting.slack.SlackClient.Channel
import io.alrelin.alerting.slack.SlackClient.Channels
import io.alrelin.alerting.slack.SlackClient.ClientError
import io.alrelin.alerting.slack.SlackClient.Error
import io.alrelin.alerting.slack.SlackClient.ServerError
import io.alrelin.alerting.slack.SlackClient.SlackUser
import io.alrelin.alerting.slack.SlackClient.UserIdentity
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.primitives.types.Url
import io.alrelin.primitives.types.circe._
import sttp.client3._
import sttp.client3.circe._
import sttp.model.Uri
import zio.IO
import zio.Task
import zio.URLayer
import zio.ZIO
import zio.ZLayer

trait SlackClient {
  def sendMessage(token: String, channel: String, msg: Json): Task[Unit]
  def sendHook(hook: String, msg: Json): Task[Unit]
  def listChannel(token: String): Task[List[Channel]]
  def getUser(token: String, slackId: String): Task[SlackUser]
  def authTest(token: String): IO[Error, AuthInfoResponse]
}

object SlackClient {

  /**
   * Typed failures for authTest: ClientError wraps a failure to send the request, and ServerError
   * keeps the HTTP status of a reply that was an HTTP error or could not be decoded.
   */
  sealed abstract class Error(message: String, cause: Throwable = null) extends Throwable(message, cause)
  final case class ServerError(httpCode: Int, message: String) extends Error(message)
  final case class ClientError(cause: Throwable)               extends Error(cause.getMessage, cause)

  final case class Channel(name: String, id: String)
  final case class Channels(channels: List[Channel])
  final case class UserIdentity(ok: Boolean, user: SlackUser)
  final case class SlackUser(name: String, id: String, email: String)

  sealed trait AuthInfoResponse

  object AuthInfoResponse {
    final case class Ok(user: String, team: String, url: Url) extends AuthInfoResponse
    final case class Error(error: String)                     extends AuthInfoResponse

    // The "ok" field decides which shape the rest of the payload has
    implicit val authInfoResponseDecoder: Decoder[AuthInfoResponse] = Decoder.instance { c =>
      // A missing or non-boolean "ok" fails decoding. For example,
      // {"ok":false,"error":"invalid_auth"} decodes to Error("invalid_auth"), while "ok":true
      // needs user, team and url to be present.
      c.downField("ok").as[Boolean].flatMap { ok =>
        if (ok) c.as[Ok] else c.as[Error]
      }
    }

    implicit val authInfoOkResponseCodec: Codec[Ok]       = ConfiguredCodec.derive()
    implicit val authInfoErrorResponseCodec: Codec[Error] = ConfiguredCodec.derive()

  }

  implicit val userIdentityCodec: Codec[UserIdentity] = ConfiguredCodec.derive()
  implicit val slackUserCodec: Codec[SlackUser]       = ConfiguredCodec.derive()
  implicit val channelCodec: Codec[Channel]           = ConfiguredCodec.derive()
  implicit val channelsCodec: Codec[Channels]         = ConfiguredCodec.derive()
}

final class SlackClientLive(sttp: SttpBackend[Task, Any]) extends SlackClient {

  /**
   * Only sendMessage uses this envelope; its ok flag is decoded but never read, and failure is
   * decided by error alone.
   */
  case class SlackResponse(ok: Boolean, error: Option[String], errors: Option[List[String]])
  implicit val slackResponseCodec: Codec[SlackResponse] = ConfiguredCodec.derive()

  private val postMessage = uri"https://slack.com/api/chat.postMessage"

  def sendMessage(token: String, channel: String, msg: Json): Task[Unit] = {
    val request = basicRequest
      .post(postMessage)
      .auth
      .bearer(token)
      .body(msg.mapObject(("channel" := channel) +: _))

    for {
      response <- sttp.send(request)
      res <- response.body match {
        case Right(value) =>
          val responseParsing = for {
            json          <- parse(value)
            slackResponse <- json.as[SlackResponse]
          } yield slackResponse

          for {
            _             <- ZIO.logDebug(s"Slack response: $value")
            slackResponse <- ZIO.fromEither(responseParsing)
            // A reply fails the call only when it has an error field; Slack's extra errors list is
            // joined into the warning log, and the failure itself is a RuntimeException with no
            // message.
            _ <- slackResponse.error match {
              case None => ZIO.unit
              case Some(error) =>
                val errors       = slackResponse.errors.toList.flatten.mkString(", ")
                val errorMessage = s"Errors from slack, error=[$error], errors=[$errors]"
                ZIO.logWarning(errorMessage) *>
                  ZIO.fail(new RuntimeException())
            }
          } yield ()
        // basicRequest gives Left with the raw body for a non-2xx status, which becomes the
        // exception message.
        case Left(value) => ZIO.fail(new RuntimeException(value))
      }
    } yield res
  }

  def sendHook(hook: String, msg: Json): Task[Unit] = {
    val request = basicRequest
      .post(Uri.unsafeParse(hook))
      .body(msg)
    // The reply's status and body are discarded, so only a failure to send the request fails this
    // effect.
    sttp.send(request).unit
  }

  def listChannel(token: String): Task[List[Channel]] = {
    val request =
      basicRequest
        .get(uri"https://slack.com/api/conversations.list?exclude_archived=true&limit=${SlackClientLive.MAX_CHANNELS}")
        .auth
        .bearer(token)
        .response(asJson[Channels])

    for {
      response <- sttp.send(request)
      // orDie turns an HTTP error or a decoding failure into a defect, so it never appears in the
      // Task's error channel.
      r        <- ZIO.fromEither(response.body).orDie
    } yield r.channels
  }

  def getUser(token: String, slackId: String): Task[SlackUser] = {
    val request =
      basicRequest
        .get(uri"https://slack.com/api/users.identity")
        .auth
        .bearer(token)
        .response(asJson[UserIdentity])

    for {
      response <- sttp.send(request)
      r        <- ZIO.fromEither(response.body).orDie
    } yield r.user
  }

  /**
   * A well-formed reply with "ok":false still succeeds here, as AuthInfoResponse.Error.
   */
  override def authTest(token: String): IO[Error, AuthInfoResponse] = for {
    response <- basicRequest
      .get(uri"https://slack.com/api/auth.test")
      .auth
      .bearer(token)
      .response(asJson[AuthInfoResponse])
      .send(sttp)
      .mapError(ClientError(_))
    authInfoResponse <- ZIO
      .fromEither(response.body)
      .mapError(err =>
        ServerError(
          response.code.code,
          s"Error from slack, code=[${response.code}], msg=[$err]"
        )
      )
  } yield authInfoResponse
}

object SlackClientLive {
  /**
   * Sent as the limit query parameter of conversations.list.
   */
  private val MAX_CHANNELS = 512

  // ZLayer Definitions
  def layer: URLayer[ZioConsoleSttpBackend, SlackClient] = {
    ZLayer {
      for {
        sttp <- ZIO.service[ZioConsoleSttpBackend]
      } yield new SlackClientLive(sttp.backend)
    }
  }

}
