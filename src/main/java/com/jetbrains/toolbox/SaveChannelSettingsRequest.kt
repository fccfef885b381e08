/*
 * Holds a channel id, a channel name and a JSON settings object as the "saveChannelSettings"
 * request. The secondary constructor ignores seen1 and throws NullPointerException if any decoded
 * field is null. The companion's write emits the inherited fields, then the three own fields.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import c.b.d.Ht

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettingsRequest(
  val channelId: String,
  val channelName: String,
  val settings: JsonObject
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(
    seen1: Int, channelId: String?, channelName: String?, settings: JsonObject?, serializationConstructorMarker: Ht?
  ) : this(channelId!!, channelName!!, settings!!)

  companion object {
    @JvmStatic
    fun write(self: SaveChannelSettingsRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // Inherited fields are written first, before this class's own fields at element indexes 0 to
      // 2.
      BaseRequest.writeSelf(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.channelId)
      output.encodeStringElement(serialDesc, 1, self.channelName)
      // JsonObject's serializer keeps settings as a nested object element.
      output.encodeSerializableElement(serialDesc, 2, JsonObject.serializer(), self.settings)
    }
  }
}
