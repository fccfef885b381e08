/*
 * Wraps an optional PluginPage for ValueWrapperSerializer. The deserialization constructor ignores
 * its mask and passes payload through. write always emits element 0 through PluginHandler, as a
 * null when there is no payload.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/** A plugin page as ValueWrapperSerializer reads and writes it. */
@Serializable
data class ValueWrapper(val payload: PluginPage?) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, payload: PluginPage?, serializationConstructorMarker: Ht?) : this(payload)

    companion object {
        @JvmStatic
        fun write(self: ValueWrapper, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeNullableSerializableElement(serialDesc, 0, PluginHandler, self.payload)
        }
    }
}
