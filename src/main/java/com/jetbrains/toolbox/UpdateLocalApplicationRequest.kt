package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
@Fz("updateLocalApplication")
internal class UpdateLocalApplicationRequest(
  val applicationId: String, val channelId: String
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, applicationId: String?, channelId: String?, serializationConstructorMarker: Ht?) : this(applicationId!!, channelId!!)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(
      self: UpdateLocalApplicationRequest, output: CompositeEncoder, serialDesc: SerialDescriptor
    ) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.applicationId)
      output.encodeStringElement(serialDesc, 1, self.channelId)
    }
  }
}
