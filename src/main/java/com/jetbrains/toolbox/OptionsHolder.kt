/*
 * Wraps one FeedItem as an AppInfo subtype for kotlinx.serialization. Decoding enters through the
 * secondary constructor, whose !! throws NullPointerException if the options value is null, while
 * encoding goes through the static write method.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FeedItemSerializer
import kotlinx.serialization.Serializable

@Serializable
public data class OptionsHolder(
        public val options: FeedItem
) : AppInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, options: FeedItem?, serializationConstructorMarker: Ht?) : this(options!!)

    companion object {
        @JvmStatic
        fun write(self: OptionsHolder, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The explicitly passed FeedItemSerializer writes the single element at index 0.
            output.encodeSerializableElement(serialDesc, 0, FeedItemSerializer, self.options)
        }
    }
}
