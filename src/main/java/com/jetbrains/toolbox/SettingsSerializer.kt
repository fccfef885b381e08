/*
 * Serializes Settings as a structure of two required JsonObject elements, writing through
 * Settings.writeSelf and reading element by element. deserialize records which elements were read
 * in a bitmask and passes it to the Settings constructor, with null as the last argument. Its
 * control flow depends on whether AppInfo.currentPid() returns null. The serial name and both
 * element names come from a six-entry xor-decoded string table. Suppressing the visibility checks
 * lets the file use the library's internal GeneratedSerializer and
 * PluginGeneratedSerialDescriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject

@OptIn(InternalSerializationApi::class)
object SettingsSerializer: GeneratedSerializer<Settings> {
  private val strings: Array<String> = Array(6) { "" }

  /**
   * The false argument marks both elements as not optional; their order fixes indices 0 and 1.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
    addElement(strings[5], false)
    addElement(strings[4], false)
  }

  override fun serialize(encoder: Encoder, value: Settings) {
    val descriptor = descriptor
    val output = encoder.beginStructure(descriptor)
    Settings.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): Settings {
    // Whether pid is null decides which decoding path below is taken.
    val pid = AppInfo.currentPid()
    val descriptor = descriptor
    var seen = 0
    var first: JsonObject? = null
    var second: JsonObject? = null
    val input = decoder.beginStructure(descriptor)
    run sequential@{
      // In sequential mode both elements are read in order and seen becomes Int.MAX_VALUE; with a
      // non-null pid the index loop is skipped entirely.
      if (input.decodeSequentially()) {
        first = input.decodeSerializableElement(descriptor, 0, JsonObject.serializer())
        second = input.decodeSerializableElement(descriptor, 1, JsonObject.serializer())
        seen = Int.MAX_VALUE
        if (pid != null) {
          return@sequential
        }
      }
      // With a non-null pid, indices are read until -1. For example, input holding only element 0
      // gives seen = 1.
      loop@ while (true) {
        val index = input.decodeElementIndex(descriptor)
        when (index) {
          -1 -> break@loop
          0 -> {
            first = input.decodeSerializableElement(descriptor, 0, JsonObject.serializer(), first)
            seen = seen or 1
            // When pid is null, control falls through and element 1 is decoded right after element
            // 0 without reading another index.
            if (pid != null) {
              continue@loop
            }
          }
          1 -> {}
          else -> throw UnknownFieldException(index)
        }
        second = input.decodeSerializableElement(descriptor, 1, JsonObject.serializer(), second)
        seen = seen or 2
        // With a null pid, the loop ends after the first decode of element 1.
        if (pid == null) {
          break@loop
        }
      }
    }
    input.endStructure(descriptor)
    return Settings(seen, first, second, null)
  }

  /**
   * Order matches the descriptor's element indices 0 and 1.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(JsonObject.serializer(), JsonObject.serializer())
  }

  // Rebuilds the string table from its packed, xor-encoded form
  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var dataLength = "".length
    // The first chunk's length is 5 and its key 81; after that, each char read at the end of a
    // chunk gives the next chunk's length.
    var chunkLength = '\u0005'.code
    var position = -1
    var key = 81
    var lastPart = false
    while (true) {
      position++
      decoded[count++] = decodeChunk(key, xorShortChunk(data.substring(position, position + chunkLength)))
      position += chunkLength
      if (position < dataLength) {
        chunkLength = data[position].code
        continue
      }
      if (lastPart) {
        break
      }
      // The second part starts with chunk length 4 and key 8, and the loop breaks when that part
      // is used up.
      data = ""
      dataLength = "".length
      chunkLength = '\u0004'.code
      position = -1
      key = 8
      lastPart = true
    }
    // The unchecked cast relies on the loop having assigned every one of the six slots.
    return decoded as Array<String>
  }

  /**
   * Only one-char chunks get the extra xor with 0x13.
   */
  private fun xorShortChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x13).toChar()
    }
    return chars
  }

  private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // With key 81, index 0 is xored with 81 xor 96 = 49; the masks repeat every seven chars.
      val mask = when (index % 7) {
        0 -> 96
        1 -> 29
        2 -> 100
        3 -> 59
        4 -> 49
        5 -> 44
        else -> 19
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
