/*
 * Url.from keeps the input text unchanged. It accepts the text only if java.net.URI parses it with
 * an http or https scheme and a host, and gives Left otherwise. For example, "not a url" fails to
 * parse.
 */
package io.alrelin.primitives.types

import java.net.URI
import scala.util.Try

final case class NonEmptyString(value: String)

/** An absolute http(s) URL. */
final case class Url private (nes: NonEmptyString)

object Url {
  def from(text: String): Either[String, Url] =
    Try(new URI(text)).toOption
      .filter(uri => (uri.getScheme == "http" || uri.getScheme == "https") && uri.getHost != null)
      .map(_ => Url(NonEmptyString(text)))
      .toRight(s"Invalid url: $text")
}
