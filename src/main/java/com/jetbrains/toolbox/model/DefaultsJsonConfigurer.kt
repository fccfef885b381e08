package com.jetbrains.toolbox.model

import kotlinx.serialization.json.JsonBuilder

// Lenient, compact JSON that writes default values too.
internal object DefaultsJsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.prettyPrint = false
    }
}
