package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.State
import com.jetbrains.toolbox.model.UpdateItem
import com.jetbrains.toolbox.UpdateSettings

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
) : SessionInfo()
