package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/*
 * Common base of the serializable requests; each subclass is
 * identified by the name given in its @SerialName annotation.
 */
@Serializable
sealed class BaseRequest
