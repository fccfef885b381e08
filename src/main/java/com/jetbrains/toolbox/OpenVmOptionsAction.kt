package com.jetbrains.toolbox

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import c.b.d.Ht
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("openUserVmOptionsFile")
class OpenVmOptionsAction(
  val path: String,
  val content: String
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, path: String?, content: String?, serializationConstructorMarker: Ht?) : this(path!!, content!!)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(self: OpenVmOptionsAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.path)
      output.encodeStringElement(serialDesc, 1, self.content)
    }
  }
}
