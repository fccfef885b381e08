package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/*
 * Common base of the serializable requests; each subclass is
 * identified by the name given in its @SerialName annotation.
 */
@Serializable
sealed class BaseRequest {
    constructor()

    // Deserialization constructor of the subclasses; the base has no fields
    constructor(seen1: Int, serializationConstructorMarker: Ht?)

    companion object {
        // The obfuscator's flag field: read and set only on dead paths
        private var markers: IntArray? = null

        @JvmStatic fun getMarkers(): IntArray? = markers

        @JvmStatic fun setMarkers(value: IntArray?) { markers = value }

        @JvmStatic fun setTypeCache(value: IntArray?) { markers = value }

        // Writes the base request fields: there are none
        @JvmStatic fun writeSelf(self: BaseRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {}
    }
}
