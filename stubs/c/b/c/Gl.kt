// c.b.c.Gl: kotlinx.serialization.encoding.CompositeEncoder under its renamed members, wrapping the served one
@file:OptIn(ExperimentalSerializationApi::class)

package c.b.c

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

class Gl(private val output: CompositeEncoder) : CompositeEncoder by output {
    // endStructure
    fun a(descriptor: SerialDescriptor) = output.endStructure(descriptor)

    // shouldEncodeElementDefault
    fun a(descriptor: SerialDescriptor, index: Int): Boolean = output.shouldEncodeElementDefault(descriptor, index)

    fun a(descriptor: SerialDescriptor, index: Int, value: String) = output.encodeStringElement(descriptor, index, value)

    fun a(descriptor: SerialDescriptor, index: Int, value: Boolean) = output.encodeBooleanElement(descriptor, index, value)

    fun a(descriptor: SerialDescriptor, index: Int, value: Int) = output.encodeIntElement(descriptor, index, value)

    fun <T> a(descriptor: SerialDescriptor, index: Int, serializer: SerializationStrategy<T>, value: T) =
        output.encodeSerializableElement(descriptor, index, serializer, value)

    fun <T : Any> b(descriptor: SerialDescriptor, index: Int, serializer: SerializationStrategy<T>, value: T?) =
        output.encodeNullableSerializableElement(descriptor, index, serializer, value)
}
