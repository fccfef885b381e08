package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("projects:markHidden")
class MarkHiddenAction(
  val projectId: String,
  val hidden: Boolean
) : BaseRequest()
