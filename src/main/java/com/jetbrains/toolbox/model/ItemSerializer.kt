/*
 * Serializes and deserializes Item as a structure of four string elements. The descriptor takes
 * its serial name and element names from the string table. serialize hands the element writing to
 * Item.writeSelf. deserialize reads the four strings, records each one it saw as a bit of a mask,
 * and passes the mask and values to Item's constructor. childSerializers has to list one
 * serializer per descriptor element, in the same order. The file-level suppression lets the code
 * reach kotlinx.serialization's internal generated-serializer classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor are
 * internal serialization APIs.
 */
@OptIn(InternalSerializationApi::class)
object ItemSerializer : GeneratedSerializer<Item> {
	/**
	 * Text table for the descriptor: entry 1 is the serial name, and entries 0, 7, 4 and 3 are the
	 * element names for indices 0 to 3.
	 */
	private val strings = arrayOf(
		
		"""30505<71.(@7я<5P37""",
		
		""".50Ш,@<""",
		
		"""<4.Т@<!Ш*""",
		
		"""4>9@4.Ҹ""",
		
		"""Q,*!<,Ҕ""",
		
		"""<,V8@9Д""",
		
		
		"""&AP,Ш3P: 027""",
		
		"""&@*6B,РШ""",
		)
	
	/**
	 * The capacity of 4 matches the four addElement calls. Each false marks its element as not
	 * optional. The order of the calls fixes the indices that serialize and deserialize use.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 4).apply {
		addElement(strings[0], false)
		addElement(strings[7], false)
		addElement(strings[4], false)
		addElement(strings[3], false)
	}
	
	/**
	 * Element writing goes through Item.writeSelf between beginStructure and endStructure, so the
	 * element order comes from the descriptor above.
	 */
	override fun serialize(encoder: Encoder, value: Item) {
		val desc = descriptor
		val output = encoder.beginStructure(desc)
		Item.writeSelf(value, output, desc)
		output.endStructure(desc)
	}
	
	override fun deserialize(decoder: Decoder): Item {
		// Only whether this is null is used. It decides whether the sequential path finishes
		// decoding and how the indexed loop proceeds after each read.
		val unknownFlag = FeedItem.current()
		val desc = descriptor
		var mask = 0
		var field0: String? = null
		var field1: String? = null
		var field2: String? = null
		var field3: String? = null
		
		val input = decoder.beginStructure(desc)
		var readAll = false
		// Formats that promise elements in index order are read straight through. The mask becomes
		// all ones, and the loop below is skipped only when the flag is null.
		if (input.decodeSequentially()) {
			field0 = input.decodeStringElement(desc, 0)
			field1 = input.decodeStringElement(desc, 1)
			field2 = input.decodeStringElement(desc, 2)
			field3 = input.decodeStringElement(desc, 3)
			mask = Int.MAX_VALUE
			readAll = unknownFlag == null
		}
		// Without the flag each index reads its own field; with it the reads fall through to the later fields
		while (!readAll) {
			val index = input.decodeElementIndex(desc)
			if (index == CompositeDecoder.DECODE_DONE) break
			// Any index other than DECODE_DONE or 0 to 3 ends decoding with UnknownFieldException.
			if (index !in 0..3) throw UnknownFieldException(index)
			if (index == 0) {
				field0 = input.decodeStringElement(desc, 0)
				mask = mask or 1
				if (unknownFlag == null) continue
			}
			if (index <= 1) {
				field1 = input.decodeStringElement(desc, 1)
				mask = mask or 2
				if (unknownFlag == null) continue
			}
			if (index <= 2) {
				field2 = input.decodeStringElement(desc, 2)
				mask = mask or 4
				if (unknownFlag == null) continue
			}
			field3 = input.decodeStringElement(desc, 3)
			mask = mask or 8
			// With the flag set, one read of field 3 ends the loop whatever index started it.
			if (unknownFlag != null) break
		}
		// endStructure has to follow the last element read so the decoder can check or consume the
		// end of the structure.
		input.endStructure(desc)
		
		// The mask has bit 1 for field0, 2 for field1, 4 for field2 and 8 for field3. For example,
		// input that carries only elements 0 and 2 gives a mask of 1 or 4 = 5. The other two
		// values stay null.
		return Item(mask, field0, field1, field2, field3, null)
	}
	
	/**
	 * One String serializer per element, in descriptor order.
	 */
	override fun childSerializers(): Array<KSerializer<*>> =
		arrayOf<KSerializer<*>>(String.serializer(), String.serializer(), String.serializer(), String.serializer())
}
