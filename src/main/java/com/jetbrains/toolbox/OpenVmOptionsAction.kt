package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("openUserVmOptionsFile")
class OpenVmOptionsAction(
  val path: String,
  val content: String
) : BaseRequest()
