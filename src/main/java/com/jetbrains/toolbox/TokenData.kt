/*
 * Holds one string for TokenSerializer. The deserialization constructor turns a missing value into
 * an empty string, and write always emits the value as string element 0.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/** A one-field record as TokenSerializer reads and writes it. */
data class TokenData(val value: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ht?) : this(value ?: "")

    companion object {
        @JvmStatic
        fun write(self: TokenData, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.value)
        }
    }
}
