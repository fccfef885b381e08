package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.State
import com.jetbrains.toolbox.model.UpdateItem
import com.jetbrains.toolbox.UpdateSettings

import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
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
    internal fun write(self: ProductCatalog, output: Gl, serialDesc: FL) {
      output.a(serialDesc, 0, UpdateSettingsSerializer, self.settings)
      output.a(serialDesc, 1, Gt(ChannelSerializer), self.channels)
      output.a(serialDesc, 2, Gt(ChannelSerializer), self.previewChannels)
      output.a(serialDesc, 3, Gt(ChannelSerializer), self.stableChannels)
      output.a(serialDesc, 4, Gt(StateSerializer), self.tools)
      output.a(serialDesc, 5, Gt(ComponentSerializer), self.components)
    }
  }
}
