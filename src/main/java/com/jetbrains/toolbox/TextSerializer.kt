/*
 * Writes and reads Text as a structure with one nullable string element. At load, init fills a
 * five-slot string table and builds the descriptor from it. serialize and deserialize both use
 * that one descriptor. deserialize reads element 0 either in order or by index, then passes Text's
 * constructor a bit mask of the elements it read, along with the string.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = "", imports = ([])),
    level = kotlin.DeprecationLevel.HIDDEN)
internal object TextSerializer : GeneratedSerializer<Text> {
  override val descriptor: SerialDescriptor
    get() = descriptorField

  private val descriptorField: SerialDescriptor

  init {
    // readSegment and both of its calls share ind, so the second segment's chunks fill the slots
    // after the first segment's. All chunks from both segments must fit in the five slots.
    val strings: Array<String> = Array(size = 5, init = {""});
    var ind= 0;
    // a segment starts with a chunk of the given length; every later chunk is prefixed by its length
    fun readSegment(s: String, firstLength: Int, key: Int) {
      var k = firstLength
      var ei = 0
      // Example: firstLength 7 and an 11-char s whose char 7 has code 3 give the chunks s[0,7) and
      // s[8,11). Then ei is 11 and the loop ends.
      while (true) {
        // An empty segment returns at once, so it writes no slot and leaves ind unchanged.
        if (s.isEmpty()) return
        strings[ind++] = decodeChars(key, toMaskedChars(s.substring(ei, ei + k)))
        ei += k
        if (ei >= s.length) break
        k = s[ei++].code
      }
    }
    readSegment("", 7, 86)
    readSegment("", 5, 66)

      // The element count 1 must match the number of addElement calls. false marks the element as
      // required.
      descriptorField = PluginGeneratedSerialDescriptor(strings[1], this, 1).apply { addElement(strings[3], false) }
  }

  override fun serialize(encoder: Encoder, value: Text) {
    val output = encoder.beginStructure(descriptorField)
    Text.writeSelf(value, output, descriptorField)
    output.endStructure(descriptorField)
  }

  override fun deserialize(decoder: Decoder): Text {
    val marker = FlowMarker.value()
    var t: Int
    var value: String? = null
    var bitMask0 = 0
    decoder.beginStructure(descriptorField).apply {
      run {
        if (decodeSequentially()) {
          // 2147483647 is Int.MAX_VALUE, which sets every bit, including bit 0 for element 0.
          value = decodeNullableSerializableElement(descriptorField, 0, StringSerializer); bitMask0 = 2147483647
          // with a marker set, the index loop is skipped after sequential decoding
          if (marker != null) return@run
        }
        while (true) {
          t = decodeElementIndex(descriptorField)
          when (t) {
            -1 -> break
            0 -> {
              // The previous value is passed in, so a repeated element is decoded with the earlier
              // one as its old value.
              value = decodeNullableSerializableElement(descriptorField, 0, StringSerializer, value); bitMask0 = (bitMask0 or 1)
              // without a marker, the loop ends after the first element
              if (marker == null) break
            }
            else -> throw UnknownFieldException(t)
          }
        }
      }
      endStructure(descriptorField) }
    // If element 0 never arrives, value stays null and bit 0 of the mask stays clear.
    return Text(bitMask0, value, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(StringSerializer.nullable)
  }

  // Only a one-char chunk gets this extra XOR with 0x56 before decodeChars. An empty chunk has no
  // chars[0] and throws.
  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  // Each char is XORed with key xor a mask that repeats every seven positions. For example, key 86
  // at index 0 uses 86 xor 16 = 70. intern makes equal results share one instance.
  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mix = when (i % 7) {
        0 -> 16
        1 -> 33
        2 -> 69
        3 -> 90
        4 -> 122
        5 -> 32
        else -> 86
      }
      chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
