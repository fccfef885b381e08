/*
 * Reads and writes Envelope as a structure with one element, the Item, encoded by ItemSerializer.
 * Decoding collects the item and a bitmask of decoded fields, then hands both to Envelope's mask
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object EnvelopeSerializer : GeneratedSerializer<Envelope> {
	private val strings = arrayOf(
		
		"""00CіC1<F"""",
		
		"""+<%H5"""",
		
		"""&JwB,%Ŧ-$""",
		
		"""/BwP4<РB""",
		)
	
	/**
	 * Declares a single element with the optional flag false, matching Envelope's one constructor
	 * field.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
		addElement(strings[1], false)
	}
	
	override fun serialize(encoder: Encoder, value: Envelope) {
		val desc = descriptor
		val output = encoder.beginStructure(desc)
		Envelope.writeSelf(value, output, desc)
		output.endStructure(desc)
	}
	
	override fun deserialize(decoder: Decoder): Envelope {
		val unknownFlag = FeedItem.current()
		val desc = descriptor
		var mask = 0
		var field0: Item? = null
		
		val input = decoder.beginStructure(desc)
		var readAll = false
		// In sequential mode the item is read directly and every mask bit is set. The index loop
		// still runs if FeedItem.current() returned non-null.
		if (input.decodeSequentially()) {
			field0 = input.decodeSerializableElement(desc, 0, ItemSerializer)
			mask = Int.MAX_VALUE
			readAll = unknownFlag == null
		}
		while (!readAll) {
			when (val index = input.decodeElementIndex(desc)) {
				CompositeDecoder.DECODE_DONE -> break
				0 -> {
					field0 = input.decodeSerializableElement(desc, 0, ItemSerializer, field0)
					mask = mask or 1
					// With a non-null FeedItem.current(), the loop exits after the first item is
					// read.
					if (unknownFlag != null) break
				}
				else -> throw UnknownFieldException(index)
			}
		}
		input.endStructure(desc)
		
		// Example: input without the item leaves mask at 0, so the constructor throws. With the
		// item, mask is 1 or Int.MAX_VALUE, and both have bit 0 set.
		return Envelope(mask, field0, null)
	}
	
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ItemSerializer)
}
