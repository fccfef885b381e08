package com.jetbrains.toolbox

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import c.b.d.Ht
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projects:open")
class OpenProjectAction(
  val path: String,
  val projectJson: JsonObject
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, path: String?, projectJson: JsonObject?, serializationConstructorMarker: Ht?) : this(path!!, projectJson!!)

  companion object {
    // Writes the base request fields, then this request's fields by index.
    @JvmStatic fun write(self: OpenProjectAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.path)
      output.encodeSerializableElement(serialDesc, 1, JsonObject.serializer(), self.projectJson)
    }
  }
}
