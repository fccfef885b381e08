package com.jetbrains.toolbox

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import c.b.d.Ht
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("openLink")
class OpenLinkAction(
  val url: String
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, url: String?, serializationConstructorMarker: Ht?) : this(url!!)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(self: OpenLinkAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.url)
    }
  }
}
