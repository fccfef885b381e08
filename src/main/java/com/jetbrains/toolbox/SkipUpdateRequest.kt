package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
@Fz("skipUpdate")
internal class SkipUpdateRequest(
  val applicationId: String, val versionId: String
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, applicationId: String?, versionId: String?, serializationConstructorMarker: Ht?) : this(applicationId!!, versionId!!)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(self: SkipUpdateRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.applicationId)
      output.encodeStringElement(serialDesc, 1, self.versionId)
    }
  }
}
