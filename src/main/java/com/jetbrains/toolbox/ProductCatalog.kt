/*
 * Holds an update catalog: default update settings under the serial name default_updates, three
 * lists of update items, a list of states and a list of project entries. Serialization goes
 * through write, which emits the six properties as indexed elements in declaration order, each
 * with its own element serializer. The secondary constructor forwards decoded values, throwing
 * NullPointerException when settings is null and casting the lists without checking their
 * elements; seen1 and the marker are not read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.State
import com.jetbrains.toolbox.model.UpdateItem
import com.jetbrains.toolbox.UpdateSettings

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import com.jetbrains.toolbox.model.ChannelSerializer
import com.jetbrains.toolbox.model.ComponentSerializer
import com.jetbrains.toolbox.model.StateSerializer
import com.jetbrains.toolbox.model.UpdateSettingsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ProductCatalog(
  @SerialName("default_updates") val settings: UpdateSettings,
  val channels: List<UpdateItem>,
  val previewChannels: List<UpdateItem>,
  val stableChannels: List<UpdateItem>,
  val tools: List<State>,
  val components: List<ProjectEntry>
) : SessionInfo() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  @Suppress("UNCHECKED_CAST")
  constructor(
    seen1: Int, settings: UpdateSettings?, channels: List<*>?, previewChannels: List<*>?, stableChannels: List<*>?,
    tools: List<*>?, components: List<*>?, serializationConstructorMarker: Ht?
  ) : this(
    settings!!, channels as List<UpdateItem>, previewChannels as List<UpdateItem>, stableChannels as List<UpdateItem>,
    tools as List<State>, components as List<ProjectEntry>
  )

  companion object {
    @JvmStatic
    internal fun write(self: ProductCatalog, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // Indices 0 to 5 must match the descriptor's element order; every element is written
      // unconditionally, so no property is skipped as a default.
      output.encodeSerializableElement(serialDesc, 0, UpdateSettingsSerializer, self.settings)
      // The same ChannelSerializer encodes all three UpdateItem lists at indices 1, 2 and 3.
      output.encodeSerializableElement(serialDesc, 1, ArrayListSerializer(ChannelSerializer), self.channels)
      output.encodeSerializableElement(serialDesc, 2, ArrayListSerializer(ChannelSerializer), self.previewChannels)
      output.encodeSerializableElement(serialDesc, 3, ArrayListSerializer(ChannelSerializer), self.stableChannels)
      output.encodeSerializableElement(serialDesc, 4, ArrayListSerializer(StateSerializer), self.tools)
      output.encodeSerializableElement(serialDesc, 5, ArrayListSerializer(ComponentSerializer), self.components)
    }
  }
}
