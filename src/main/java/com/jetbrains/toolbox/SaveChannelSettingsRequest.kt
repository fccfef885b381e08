package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveChannelSettings")
class SaveChannelSettingsRequest(
  val channelId: String,
  val channelName: String,
  val settings: JsonObject
) : BaseRequest()
