package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.c.Gl

@FA
@Fz("updateApplication")
internal class UpdateApplicationRequest(
  val applicationId: String, val channelId: String
) : BaseRequest() {
  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(
      self: UpdateApplicationRequest, output: Gl, serialDesc: FL
    ) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.a(serialDesc, 0, self.applicationId)
      output.a(serialDesc, 1, self.channelId)
    }
  }
}
