package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("openLink")
class OpenLinkAction(
  val url: String
) : BaseRequest()
