/*
 * Names a tool, a parent item and an ordered list of subitem ids, serialized as the
 * "reorderSubitems" request type.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderSubitems")
class ReorderSubitemsRequest(
  val toolId: String,
  val parentId: String,
  val subitemIds: List<String>
) : BaseRequest()
