package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projects:markHidden")
class MarkHiddenAction(
  val projectId: String,
  val hidden: Boolean
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, projectId: String?, hidden: Boolean, serializationConstructorMarker: Ht?) : this(projectId!!, hidden)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun writeSelf(self: MarkHiddenAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.projectId)
      output.encodeBooleanElement(serialDesc, 1, self.hidden)
    }
  }
}
