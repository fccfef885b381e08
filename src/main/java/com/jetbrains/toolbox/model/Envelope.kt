/*
 * Wraps a single Item so it can be serialized, and takes its equality, hash and text form from
 * that item. EnvelopeSerializer writes it through writeSelf and rebuilds it through the
 * mask-taking constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
class Envelope(
	val item: Item,
) {
	// Used by EnvelopeSerializer; seen1 holds the mask of the fields that were decoded
	constructor(seen1: Int, item: Item?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
		if ((seen1 and 1) == 0) throw MissingFieldException(strings[1]) else item!!
	)
	
	companion object {
		// Writes only element 0 with ItemSerializer. The caller must have begun the structure and
		// must end it afterwards.
		@JvmStatic
		fun writeSelf(self: Envelope, output: CompositeEncoder, serialDesc: SerialDescriptor) =
			output.encodeSerializableElement(serialDesc, 0, ItemSerializer, self.item)
		
		private val strings = arrayOf(
			
			"""00CіC1<F"""",
			
			"""*9IR:4*<""",
			
			"""#Y I H<<NFB""",
			
			"""X\,yE[(.z0$""",
			
			"""8;,aP,y8;""",
		)
	}
	
	override fun toString(): String {
		return "${strings[4]}${item}"
	}
	
	override fun hashCode(): Int {
		return item.hashCode()
	}
	
	override fun equals(other: Any?): Boolean {
		return this === other || (other is Envelope && item == other.item)
	}
}
