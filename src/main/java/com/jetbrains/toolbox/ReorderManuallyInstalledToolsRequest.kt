/*
 * Has the same shape as the local-tools reorder request, but is tagged
 * "reorderManuallyInstalledTools"; the ordered tools list is its only own field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderManuallyInstalledTools")
class ReorderManuallyInstalledToolsRequest(
  val tools: List<ApplicationChannel>
) : BaseRequest()
