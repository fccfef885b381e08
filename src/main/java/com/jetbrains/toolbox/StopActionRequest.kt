package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
@Fz("stopAction")
internal class StopActionRequest(val actionId: String) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, actionId: String?, serializationConstructorMarker: Ht?) : this(actionId!!)

  companion object {
    // Writes the base request fields, then this request's field by index.
    @JvmStatic fun write(self: StopActionRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.actionId)
    }
  }
}
