/*
 * Serializable BaseRequest subtype with serial name "installFeedjet", whose only field holds any
 * JSON object as an untyped tree.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("installFeedjet")
class InstallFeedjet(

    val feedjetConfig: JsonObject

) : BaseRequest()
