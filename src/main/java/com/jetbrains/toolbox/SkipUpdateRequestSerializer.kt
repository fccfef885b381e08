/*
 * Converts SkipUpdateRequest to and from a structure of two string elements: index 0 holds the
 * application id and index 1 the version id. The init block first fills a local string table from
 * two segments and then builds the descriptor from its entries, so the descriptor exists only once
 * init has run. serialize delegates element writing to SkipUpdateRequest.write. deserialize reads
 * the elements sequentially or by index, with its path also shaped by FlowMarker.value(), and
 * passes a bit mask of the elements read to the constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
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
internal object SkipUpdateRequestSerializer : GeneratedSerializer<SkipUpdateRequest> {
  override val descriptor: SerialDescriptor
    get() = descriptorField

  private val descriptorField: SerialDescriptor

  init {
    val strings: Array<String> = Array(size = 6, init = {""});
    // Shared by both readSegment calls, so the second segment's entries follow the first's.
    var ind= 0;
    // a segment starts with a chunk of the given length; every later chunk is prefixed by its length
    fun readSegment(s: String, firstLength: Int, key: Int) {
      var k = firstLength
      var ei = 0
      while (true) {
        // An empty segment adds no entries.
        if (s.isEmpty()) return
        strings[ind++] = decodeChars(key, toMaskedChars(s.substring(ei, ei + k)))
        ei += k
        if (ei >= s.length) break
        // The character after each chunk gives the next chunk's length and is skipped.
        k = s[ei++].code
      }
    }
    readSegment("", 7, 70)
    readSegment("", 10, 54)

      // Two required elements; the order of the addElement calls fixes the indices that
      // deserialize reads.
      descriptorField = PluginGeneratedSerialDescriptor(strings[4], this, 2)
          .apply { addElement(strings[0], false); addElement(strings[5], false) }
  }

  override fun serialize(encoder: Encoder, value: SkipUpdateRequest) {
    val output = encoder.beginStructure(descriptorField)
    SkipUpdateRequest.write(value, output, descriptorField)
    output.endStructure(descriptorField)
  }

  override fun deserialize(decoder: Decoder): SkipUpdateRequest {
    val marker = FlowMarker.value()
    var t: Int
    var applicationId: String? = null
    var versionId: String? = null
    // Bit 1 marks the application id and bit 2 the version id; sequential decoding sets every bit.
    var bitMask0 = 0
    decoder.beginStructure(descriptorField).apply {
      run {
        if (decodeSequentially()) {
          applicationId = decodeStringElement(descriptorField, 0); versionId = decodeStringElement(descriptorField, 1); bitMask0 = 2147483647
          // with a marker set, the index loop is skipped after sequential decoding
          if (marker != null) return@run
        }
        while (true) {
          t = decodeElementIndex(descriptorField)
          when (t) {
            -1 -> break
            0 -> {
              applicationId = decodeStringElement(descriptorField, 0); bitMask0 = (bitMask0 or 1)
              // without a marker, the second element follows and the loop ends
              if (marker == null) {
                versionId = decodeStringElement(descriptorField, 1); bitMask0 = (bitMask0 or 2)
                break
              }
            }
            1 -> {
              versionId = decodeStringElement(descriptorField, 1); bitMask0 = (bitMask0 or 2)
              if (marker == null) break
            }
            else -> throw UnknownFieldException(t)
          }
        }
      }
      endStructure(descriptorField) }
    // For example, a structure holding only the version id gives a mask of 2 and a null
    // application id.
    return SkipUpdateRequest(bitMask0, applicationId, versionId, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // One StringSerializer per element, in descriptor order.
    return arrayOf(StringSerializer, StringSerializer)
  }

  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // One-character chunks get an extra xor with 0x21.
      chars[0] = (chars[0].code xor 0x21).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    // Each character is xored with key xor a mix that repeats every seven indices.
    for (i in chars.indices) {
      val mix = when (i % 7) {
        0 -> 57
        1 -> 13
        2 -> 14
        3 -> 67
        4 -> 27
        5 -> 71
        else -> 33
      }
      chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
