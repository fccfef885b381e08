/*
 * Converts SettingsState to and from any kotlinx.serialization format as a two-element structure:
 * a Boolean at index 0 and a nullable ApplicationInfo at index 1. serialize opens the structure,
 * hands the fields to SettingsState.writeSelf and closes it. deserialize reads the elements either
 * in one sequential pass or by index and records each field it sees as a bit. It then passes the
 * mask to the SettingsState bit-mask constructor, which throws if either bit is missing. Element
 * names and the serial name come from a private string table that the object's XOR helpers are
 * built to produce.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SettingsStateSerializer : GeneratedSerializer<SettingsState> {
  private fun decrypt(key: Int, arrayOfChar: CharArray): String {
    val length: Int = arrayOfChar.size
    var i: Int = 0
    while (length > i) {
      // Same scheme as in SettingsState, but with this object's own seven masks and a
      // single-character XOR of 9, so the same input decodes differently here.
      val mask: Int = when (i % 7) {
        0 -> 81
        1 -> 29
        2 -> 78
        3 -> 115
        4 -> 25
        5 -> 117
        else -> 9
      }
      arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
      i = ++i
    }
    return String(arrayOfChar).intern()
  }

  private fun toCharKey(string: String): CharArray {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 9).toChar()
    }
    return chars
  }

  // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = "".length
    // Here the first block starts with a 7-character chunk under key 70 and the second with a
    // 26-character chunk under key 79. Six strings are expected in all, the size of the array.
    var chunk = '\u0007'.code
    var offset = -1
    var key = 70
    var lastPart = false
    while (true) {
      offset++
      decoded[count++] = decrypt(key, toCharKey(data.substring(offset, offset + chunk)))
      offset += chunk
      if (offset < length) {
        chunk = data[offset].code
        continue
      }
      if (lastPart) {
        break
      }
      data = ""
      length = "".length
      chunk = '\u001a'.code
      offset = -1
      key = 79
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private val strings: Array<String> = Array(6) { "" }

  /**
   * Both elements are added with isOptional false, so formats treat them as required. The element
   * count 2 passed to the descriptor must match the number of addElement calls.
   */
  override val descriptor: SerialDescriptor = run {
    val videoThinkSerialDesc = PluginGeneratedSerialDescriptor(strings[4], this, 2)
    videoThinkSerialDesc.addElement(strings[5], false)
    videoThinkSerialDesc.addElement(strings[2], false)
    videoThinkSerialDesc
  }

  override fun typeParametersSerializers():Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }

  /**
   * The order must match the descriptor indices: index 0 is the Boolean and index 1 the nullable
   * ApplicationInfo.
   */
  override fun childSerializers():Array<KSerializer<*>> {
    return arrayOf(
        BooleanSerializer,
        ApplicationInfoSerializer.nullable
    )
  }

  override fun serialize(encoder: Encoder, value: SettingsState) {
    val videoThinkSerialDesc: SerialDescriptor = descriptor
    // writeSelf must run between beginStructure and endStructure, which open and close the
    // structure in the target format.
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(videoThinkSerialDesc)
    SettingsState.writeSelf(value, compositeEncoder, videoThinkSerialDesc)
    compositeEncoder.endStructure(videoThinkSerialDesc)
  }

  override fun deserialize(decoder: Decoder): SettingsState {
    val videoThinkSerialDesc: SerialDescriptor = descriptor
    // The result of FeedItem.state() only steers the loops below: whether it is null decides if
    // the code leaves after a read or keeps reading.
    val ok: IntArray? = FeedItem.state()
    var seen: Int = 0

    var enabled: Boolean = false
    var info: ApplicationInfo? = null
    val compositeDecoder: CompositeDecoder = decoder.beginStructure(videoThinkSerialDesc)

    decode@ do {
      // A decoder in sequential mode delivers every element in order, so both are read directly
      // and seen is set to all ones. With ok null, the index loop is skipped.
      if (compositeDecoder.decodeSequentially()) {
        enabled = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 0)
        info = compositeDecoder.decodeNullableSerializableElement(
            videoThinkSerialDesc,
            1,
            ApplicationInfoSerializer
        )
        seen = Integer.MAX_VALUE
        if (ok == null) {
          break@decode
        }
      }
      idx@ while (true) {
        // decodeElementIndex returns -1 (CompositeDecoder.DECODE_DONE) once no elements remain,
        // which ends the loop.
        val index: Int = compositeDecoder.decodeElementIndex(videoThinkSerialDesc)
        when (index) {
          -1 -> break@idx
          // Reading index 0 sets bit 1. With ok null the loop asks for the next index; otherwise
          // control falls through and info is read as well.
          0 -> {
            enabled = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 0)
            seen = 1 or seen
            if (ok == null) {
              continue@idx
            }
          }
          1 -> {
            // field 1 is read below
          }
          else -> throw UnknownFieldException(index)
        }
        // The current info is passed as the old value so a format can merge into it; reading it
        // sets bit 2.
        info = compositeDecoder.decodeNullableSerializableElement(
            videoThinkSerialDesc,
            1,
            ApplicationInfoSerializer,
            info
        )
        seen = 2 or seen
        // With ok non-null, one info read ends the loop. With ok null, the loop keeps asking for
        // indices until -1.
        if (ok != null) {
          break@idx
        }
      }
    } while (false)
    compositeDecoder.endStructure(videoThinkSerialDesc)
    // The bit-mask constructor checks seen. For example, input holding only enabled leaves seen =
    // 1 and fails there with MissingFieldException.
    return SettingsState(seen, enabled, info, null)
  }

}
