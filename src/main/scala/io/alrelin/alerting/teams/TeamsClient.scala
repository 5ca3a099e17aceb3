package io.alrelin.alerting.teams

import io.circe.Json
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import io.alrelin.alerting.teams.TeamsClient.{ClientError, Error, ServerError}
import io.alrelin.primitives.types.Url
import sttp.client3._
import sttp.model.{StatusCode, Uri}
import zio.{IO, Task, URLayer, ZIO, ZLayer}
import sttp.client3.circe._

trait TeamsClient {
  def sendHook(hook: Url, msg: Json): IO[Error, Unit]
}

class TeamsClientLive(sttp: SttpBackend[Task, Any]) extends TeamsClient {

  def sendHook(hookUrl: Url, msg: Json): IO[Error, Unit] =
    // hookUrl must parse as a URI; parsing runs when sendHook is called, before the effect runs.
    basicRequest
      .post(Uri.unsafeParse(hookUrl.nes.value))
      .body(msg)
      .response(asStringAlways)
      .send(sttp)
      .mapError(ClientError(_))
      .reject {
        // Non-2xx statuses are matched first, so the throttling check below only ever sees
        // successful responses. asStringAlways keeps the body as a String in both cases.
        case response if !response.isSuccess =>
          ServerError(response.code.code, s"Error ${response.code} while sending Teams message: ${response.body}")
        // Teams may answer with a successful status but report throttling in the response body
        case response if response.body.contains("Microsoft Teams endpoint returned HTTP error 429") || response.body.contains("ErrorCode:ApplicationThrottled") =>
          // 429 is reported even though the actual HTTP status was a success.
          ServerError(StatusCode.TooManyRequests.code, s"Error while sending Teams message: ${response.body}")
      }
      .unit
}

object TeamsClient {
  sealed trait Error
  final case class ServerError(httpCode: Int, message: String) extends Error // When the platform answers (but with an error code)
  final case class ClientError(cause: Throwable) extends Error // When an error occurs at a platform level (timeout, no http response at all)
}

object TeamsClientLive {
  def layer: URLayer[ZioConsoleSttpBackend, TeamsClient] =
    ZLayer(ZIO.service[ZioConsoleSttpBackend].map(sttp => new TeamsClientLive(sttp.backend)))
}
