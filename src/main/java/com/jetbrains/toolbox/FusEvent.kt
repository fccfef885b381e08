/*
 * Serializable BaseRequest subtype with serial name "fusEvent", carrying an event name, a session
 * id and an untyped JsonObject payload.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("fusEvent")
class FusEvent(

    val eventName: String,

    val sessionId: String,

    val payload: JsonObject

) : BaseRequest()
