/*
 * Holds a serializable pair of strings, where the key also serves as the id.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/**
 * A simple name-value pair.
 */
@Serializable
internal data class KeyValuePair(
    val key: String,
    val value: String
) {
    /**
     * Equal keys give equal ids, even when the values differ.
     */
    val id: String get() = key
}
