/*
 * Circe codecs that write a Url as its text and decode text through Url.from. Decoding fails with
 * its Left message.
 */
package io.alrelin.primitives.types

import io.circe.{Decoder, Encoder}

object circe {
  implicit val urlEncoder: Encoder[Url] = Encoder.encodeString.contramap(_.nes.value)
  implicit val urlDecoder: Decoder[Url] = Decoder.decodeString.emap(Url.from)
}
