package io.alrelin.devtools.api.core.sttp

import sttp.client3.SttpBackend
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.{Task, TaskLayer, ZLayer}

/** The sttp backend that the Slack and Teams clients send their requests through. */
final case class ZioConsoleSttpBackend(backend: SttpBackend[Task, Any])

object ZioConsoleSttpBackend {
  def layer: TaskLayer[ZioConsoleSttpBackend] =
    ZLayer.scoped(HttpClientZioBackend.scoped().map(ZioConsoleSttpBackend(_)))
}
