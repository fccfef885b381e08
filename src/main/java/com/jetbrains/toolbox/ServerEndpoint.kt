/*
 * Carries six required strings as an AppInfo subtype for kotlinx.serialization. Decoding arrives
 * through the secondary constructor, which forwards each value with !!, so any null field throws
 * NullPointerException rather than building a partial object. Encoding runs through the static
 * write method.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.Serializable

@Serializable
public data class ServerEndpoint(
        public val name: String,
        public val url: String,
        public val version: String,
        public val platform: String,
        public val arch: String,
        public val checksum: String
) : AppInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, name: String?, url: String?, version: String?, platform: String?, arch: String?, checksum: String?,
                serializationConstructorMarker: Ht?) : this(name!!, url!!, version!!, platform!!, arch!!, checksum!!)

    companion object {
        @JvmStatic
        fun write(self: ServerEndpoint, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 to 5 follow the constructor's parameter order, so name is element 0 and
            // checksum is element 5, and the descriptor must use the same order for each string to
            // land back in its own field.
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeStringElement(serialDesc, 1, self.url)
            output.encodeStringElement(serialDesc, 2, self.version)
            output.encodeStringElement(serialDesc, 3, self.platform)
            output.encodeStringElement(serialDesc, 4, self.arch)
            output.encodeStringElement(serialDesc, 5, self.checksum)
        }
    }
}
