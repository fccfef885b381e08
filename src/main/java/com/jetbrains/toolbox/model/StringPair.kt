package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** A tool and one of its channels, as the settings keep their order. */
typealias ApplicationChannel = StringPair

@Serializable
data class StringPair(val first: String, val second: String = "") {
    companion object {
        @JvmStatic fun empty(): StringPair = StringPair("")

        @JvmStatic fun default(): StringPair = empty()
    }
}
