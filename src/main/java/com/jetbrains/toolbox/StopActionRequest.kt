package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.c.Gl

@FA
@Fz("stopAction")
internal class StopActionRequest(val actionId: String) : BaseRequest() {
  companion object {
    // Writes the base request fields, then this request's field by index.
    @JvmStatic fun write(self: StopActionRequest, output: Gl, serialDesc: FL) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.a(serialDesc, 0, self.actionId)
    }
  }
}
