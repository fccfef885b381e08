package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("projects:markFavorite")
class MarkFavoriteAction(
  val projectId: String,
  val favorite: Boolean
) : BaseRequest()
