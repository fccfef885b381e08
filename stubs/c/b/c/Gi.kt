// c.b.c.Gi: kotlinx.serialization.encoding.CompositeDecoder under its renamed members, wrapping the served one
@file:OptIn(ExperimentalSerializationApi::class)

package c.b.c

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder

class Gi(private val input: CompositeDecoder) : CompositeDecoder by input {
    // endStructure
    fun a(descriptor: SerialDescriptor) = input.endStructure(descriptor)

    // decodeSequentially
    fun b(): Boolean = input.decodeSequentially()

    // decodeElementIndex
    fun b(descriptor: SerialDescriptor): Int = input.decodeElementIndex(descriptor)

    fun a(descriptor: SerialDescriptor, index: Int): Boolean = input.decodeBooleanElement(descriptor, index)

    fun e(descriptor: SerialDescriptor, index: Int): Int = input.decodeIntElement(descriptor, index)

    fun f(descriptor: SerialDescriptor, index: Int): Long = input.decodeLongElement(descriptor, index)

    fun i(descriptor: SerialDescriptor, index: Int): String = input.decodeStringElement(descriptor, index)

    fun <T> a(descriptor: SerialDescriptor, index: Int, deserializer: DeserializationStrategy<T>, previousValue: T? = null): T =
        input.decodeSerializableElement(descriptor, index, deserializer, previousValue)

    fun <T : Any> b(descriptor: SerialDescriptor, index: Int, deserializer: DeserializationStrategy<T?>, previousValue: T? = null): T? =
        input.decodeNullableSerializableElement(descriptor, index, deserializer, previousValue)
}
