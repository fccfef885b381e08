package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("projects:open")
class OpenProjectAction(
  val path: String,
  val projectJson: JsonObject
) : BaseRequest()
