/*
 * Defines a serializable one-field record together with the helper that writes its name as element
 * 0 of a structure.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.Serializable

/** A named value: an event for the UI, and an entry of a package's values (ItemFileSetting). */
@Serializable
data class NameValue(val name: String) : SessionInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, name: String?, serializationConstructorMarker: Ht?) : this(name!!)

    companion object {
        @JvmStatic
        fun write(self: NameValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Index 0 must match the only element in NameValueSerializer's descriptor.
            output.encodeStringElement(serialDesc, 0, self.name)
        }
    }
}
