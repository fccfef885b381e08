/*
 * Pairs an application id with a version string, serialized as the "rollbackApplication" request
 * type.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rollbackApplication")
class RollbackApplicationRequest(
  val appId: String,
  val version: String
) : BaseRequest()
