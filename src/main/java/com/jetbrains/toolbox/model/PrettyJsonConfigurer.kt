/*
 * Same flags as the compact setup, differing only in emitting indented, multi-line output.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

// Lenient, pretty-printed JSON that skips default values.
internal object PrettyJsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = false
        builder.ignoreUnknownKeys = true
        // Lenient parsing also accepts unquoted keys and string values.
        builder.isLenient = true
        builder.prettyPrint = true
    }
}
