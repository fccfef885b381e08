/*
 * Serializable three-string record whose third value uses the key github_name.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only first is required; the others default to empty strings.
 */
@Serializable
data class StringTriple(val first: String, val second: String = "", @SerialName("github_name") val third: String = "")
