package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Ht

@FA
@Fz("stopAction")
internal class StopActionRequest(val actionId: String) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, actionId: String?, serializationConstructorMarker: Ht?) : this(actionId!!)

  companion object {
    // Writes the base request fields, then this request's field by index.
    @JvmStatic fun write(self: StopActionRequest, output: Gl, serialDesc: FL) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.a(serialDesc, 0, self.actionId)
    }
  }
}
