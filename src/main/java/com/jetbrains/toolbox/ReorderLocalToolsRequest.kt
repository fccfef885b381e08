/*
 * Carries an ordered list of application channels as the "reorderLocalTools" request type,
 * extending BaseRequest.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderLocalTools")
class ReorderLocalToolsRequest(
  val tools: List<ApplicationChannel>
) : BaseRequest()
