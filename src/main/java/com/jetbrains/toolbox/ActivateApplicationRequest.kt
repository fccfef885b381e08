/*
 * Builds the request serialized as activateApplication, with an application name and a version;
 * the metadata is an optional JSON object that defaults to null.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("activateApplication")
class ActivateApplicationRequest(
  val applicationName: String,
  val version: String,
  val metadata: JsonObject? = null
) : BaseRequest()
