/*
 * Converts a ScopeEvent to and from kotlinx.serialization encoders as one structure of eleven
 * elements: three strings, three longs, a ProgressMode enum, two booleans, a fourth string and a
 * list of nested events. Serialization hands the value to the type's own write$Self inside one
 * beginStructure/endStructure pair. Deserialization reads the elements either in fixed order or by
 * index, records which ones arrived in a bit mask, and passes that mask to the constructor.
 * Element and enum names are looked up in a 17-slot string table through load0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/** A task's progress record, as the notifiers name it. */
typealias ScopeEvent = ReleaseInfo

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
/**
 * A stateless singleton, so the same instance is the element serializer for its own nested list.
 */
object RecordSerializer : GeneratedSerializer<ScopeEvent> {
    /**
     * The table that load0 indexes; the descriptor and the enum serializers read from it when they
     * are built.
     */
    private val strings = Array(17) { "" }

    /**
     * The order of the addElement calls fixes indices 0 to 10, which deserialize and
     * childSerializers both rely on; the false flag marks each element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(load0(13), this, 11).apply {
        addElement(load0(10), false)
        addElement(load0(4), false)
        addElement(load0(6), false)
        addElement(load0(8), false)
        addElement(load0(2), false)
        addElement(load0(0), false)
        addElement(load0(14), false)
        addElement(load0(5), false)
        addElement(load0(12), false)
        addElement(load0(9), false)
        addElement(load0(1), false)
    }

    /**
     * The element writes happen in write$Self; this method only opens and closes the structure
     * around that call.
     */
    override fun serialize(encoder: Encoder, value: ScopeEvent) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        ScopeEvent.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }
    /**
     * Each local keeps its default until its element is read, so an element missing from the input
     * reaches the constructor as null, 0, or false.
     */
    override fun deserialize(decoder: Decoder): ScopeEvent {
        var firstText: String? = null
        var secondText: String? = null
        var thirdText: String? = null
        var firstNumber: Long = 0L
        var secondNumber: Long = 0L
        var thirdNumber: Long = 0L
        var downloadSource: ProgressMode? = null
        var firstFlag: Boolean = false
        var secondFlag: Boolean = false
        var fourthText: String? = null
        var nestedEvents: List<*>? = null
        // Bit n is set when element n was read; for example, reading only indices 0 and 3 gives 1
        // or 8 = 9.
        var presentMask: Int
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // On the sequential path the format promises every element in descriptor order, so all
        // eleven are read without asking for indices.
        if (input.decodeSequentially()) {
            firstText = input.decodeStringElement(descriptor, 0)
            secondText = input.decodeStringElement(descriptor, 1)
            thirdText = input.decodeStringElement(descriptor, 2)
            firstNumber = input.decodeLongElement(descriptor, 3)
            secondNumber = input.decodeLongElement(descriptor, 4)
            thirdNumber = input.decodeLongElement(descriptor, 5)
            downloadSource = input.decodeSerializableElement(descriptor, 6, EnumSerializer(load0(15), ProgressMode.values())) as ProgressMode?
            firstFlag = input.decodeBooleanElement(descriptor, 7)
            secondFlag = input.decodeBooleanElement(descriptor, 8)
            fourthText = input.decodeStringElement(descriptor, 9)
            // The list uses this same serializer for its items, so nesting can go as deep as the
            // input does.
            nestedEvents = input.decodeSerializableElement(descriptor, 10, ArrayListSerializer(this)) as List<*>?
            presentMask = 2147483647
        } else {
            // On the indexed path, elements may arrive in any order; the loop runs until
            // decodeElementIndex returns -1.
            var done = false
            presentMask = 0
            while (!done) {
                val index: Int = input.decodeElementIndex(descriptor)
                // If an index repeats, the later value overwrites the earlier one and the bit
                // stays set; any index outside 0 to 10 throws UnknownFieldException.
                when (index) {
                    -1 -> done = true
                    0 -> {
                        firstText = input.decodeStringElement(descriptor, 0)
                        presentMask = presentMask or 1
                    }
                    1 -> {
                        secondText = input.decodeStringElement(descriptor, 1)
                        presentMask = presentMask or 2
                    }
                    2 -> {
                        thirdText = input.decodeStringElement(descriptor, 2)
                        presentMask = presentMask or 4
                    }
                    3 -> {
                        firstNumber = input.decodeLongElement(descriptor, 3)
                        presentMask = presentMask or 8
                    }
                    4 -> {
                        secondNumber = input.decodeLongElement(descriptor, 4)
                        presentMask = presentMask or 16
                    }
                    5 -> {
                        thirdNumber = input.decodeLongElement(descriptor, 5)
                        presentMask = presentMask or 32
                    }
                    6 -> {
                        // The value read so far is passed as the previous value, so the decoder
                        // can build on it when this element appears again.
                        downloadSource = input.decodeSerializableElement(descriptor, 6, EnumSerializer(load0(16), ProgressMode.values()), downloadSource) as ProgressMode?
                        presentMask = presentMask or 64
                    }
                    7 -> {
                        firstFlag = input.decodeBooleanElement(descriptor, 7)
                        presentMask = presentMask or 128
                    }
                    8 -> {
                        secondFlag = input.decodeBooleanElement(descriptor, 8)
                        presentMask = presentMask or 256
                    }
                    9 -> {
                        fourthText = input.decodeStringElement(descriptor, 9)
                        presentMask = presentMask or 512
                    }
                    10 -> {
                        nestedEvents = input.decodeSerializableElement(descriptor, 10, ArrayListSerializer(this), nestedEvents) as List<*>?
                        presentMask = presentMask or 1024
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // The mask goes first so the constructor can tell which fields were actually read; the
        // trailing null fills its last parameter.
        return ScopeEvent(presentMask, firstText, secondText, thirdText, firstNumber, secondNumber, thirdNumber, downloadSource, firstFlag, secondFlag, fourthText, nestedEvents, null)
    }

    /**
     * Entries line up index for index with the descriptor's elements, and the last one refers back
     * to this object for the nested events.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer, LongSerializer, LongSerializer, LongSerializer, EnumSerializer(load0(16), ProgressMode.values()), BooleanSerializer, BooleanSerializer, StringSerializer, ArrayListSerializer(this))
    /**
     * Falls back to the interface default, because this type takes no type parameters.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Turns the text into a mutable array; an input of exactly one character is also XORed with 34
     * before it is returned.
     */
    private fun toDecodeChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 34).toChar()
        }
        return charArray
    }

    /**
     * Each character is XORed with i combined with a value chosen by its position mod 7; for
     * example, position 9 gives 9 % 7 = 2 and uses the third case.
     */
    private fun decodeString(i: Int, charArray: CharArray): String {
        for (i2 in charArray.indices) {
             charArray[i2] = (charArray[i2].code xor (i xor when (i2 % 7) {
                 0 -> 44
                 1 -> 112
                 2 -> 34
                 3 -> 4
                 4 -> 46
                 5 -> 88
                 else -> 34
            })).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(charArray).intern()
    }

    /**
     * A plain index read; an index outside 0 to 16 throws.
     */
    private fun load0(v1: Int): String = strings[v1]

    // Splits two length-prefixed sources into chunks and XOR-decodes each chunk into the string table.
    private fun decodeStrings(): Array<String> {
        // Holds the 17 decoded results in the order the chunks are read.
        val array: Array<String> = arrayOfNulls<String>(17).map { "" }.toTypedArray()
        var src = ""
        var byteSrc = src.length
        var counter = 0
        var sharedByte: String
        // The first chunk is 9 characters long; the length of each later chunk is read from the
        // character right after the previous chunk.
        var splitLength = 9
        var i3 = -1
        while (true) {
            var gVal = 77
            i3++
            sharedByte = src.substring(i3, i3 + splitLength)
            var intVal = -1
            while (true) {
                // Chunks from the first source are decoded with key 77 and those from the second
                // with key 22.
                val s = decodeString(gVal, toDecodeChars(sharedByte))
                array[counter++] = s
                i3 += splitLength
                // A value of 0 marks the second source, where running out of characters ends the
                // walk and returns the table.
                if (intVal == 0) {
                    if (i3 >= byteSrc) return array
                    splitLength = src[i3].code
                } else {
                    if (i3 < byteSrc) {
                        splitLength = src[i3].code
                        break
                    }
                    // When the first source runs out, the walk switches to the second source and
                    // starts again at index 0 with a chunk length of 49.
                    src = ""
                    byteSrc = src.length
                    splitLength = 49
                    i3 = -1
                }
                gVal = 22
                i3++
                sharedByte = src.substring(i3, i3 + splitLength)
                intVal = 0
            }
        }
    }
}
