/*
 * Serializable profile record; only label must be present when decoding.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileConfig(
    val label: String,
    val details: RuleSet? = null,
    val items: List<VersionRange> = emptyList()
)
