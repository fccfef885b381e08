/*
 * Sets four JsonBuilder flags, usable wherever a JsonBuilder configuration function is accepted.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

// Lenient, compact JSON that skips default values.
internal object CompactJsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = false
        // Input keys with no matching property are skipped rather than failing decoding.
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.prettyPrint = false
    }
}
