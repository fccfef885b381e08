/*
 * Converts UpdateSettings to and from kotlinx.serialization formats as a structure of two Boolean
 * elements: index 0 for updateAllAutomatically and index 1 for restartDockWhenUpdated, with no
 * element for enabled. serialize wraps UpdateSettings.writeSelf in beginStructure and
 * endStructure. deserialize reads the elements sequentially or by index and tracks which ones it
 * sees in a bit mask. It then hands the values and mask to the UpdateSettings bit-mask
 * constructor, which supplies defaults for missing fields. Names in the descriptor come from a
 * private string table built by this object's XOR helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object UpdateSettingsSerializer : GeneratedSerializer<UpdateSettings> {
  private fun decrypt(key: Int, arrayOfChar: CharArray): String {
    val length: Int = arrayOfChar.size
    var i: Int = 0
    while (length > i) {
      // Uses seven position-based masks, picked by index modulo 7 and combined with the key. A
      // one-character chunk is first XORed with 67 in toCharKey.
      val mask: Int = when (i % 7) {
        0 -> 69
        1 -> 40
        2 -> 92
        3 -> 76
        4 -> 14
        5 -> 121
        else -> 67
      }
      arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
      i = ++i
    }
    return String(arrayOfChar).intern()
  }

  private fun toCharKey(string: String): CharArray {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 67).toChar()
    }
    return chars
  }

  // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = "".length
    // The two blocks start with chunk lengths 24 and 25 under keys 29 and 47, and together they
    // must yield six strings, the size of the array.
    var chunk = '\u0018'.code
    var offset = -1
    var key = 29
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
      chunk = '\u0019'.code
      offset = -1
      key = 47
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private val strings: Array<String> = Array(6) { "" }

  /**
   * Both elements are marked optional, which matches writeSelf omitting either one when it equals
   * its default. Input without them is accepted, and the constructor fills in defaults.
   */
  override val descriptor: SerialDescriptor = run {
    val videoThinkSerialDesc = PluginGeneratedSerialDescriptor(strings[3], this, 2)
    videoThinkSerialDesc.addElement(strings[0], true)
    videoThinkSerialDesc.addElement(strings[4], true)
    videoThinkSerialDesc
  }

  override fun typeParametersSerializers():Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }

  /**
   * The order must match the descriptor indices, with index 0 for updateAllAutomatically and index
   * 1 for restartDockWhenUpdated.
   */
  override fun childSerializers():Array<KSerializer<*>> {
    return arrayOf(
        BooleanSerializer,
        BooleanSerializer
    )
  }

  override fun serialize(encoder: Encoder, value: UpdateSettings) {
    val videoThinkSerialDesc: SerialDescriptor = descriptor
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(videoThinkSerialDesc)
    UpdateSettings.writeSelf(value, compositeEncoder, videoThinkSerialDesc)
    compositeEncoder.endStructure(videoThinkSerialDesc)
  }

  override fun deserialize(decoder: Decoder): UpdateSettings {
    val videoThinkSerialDesc:SerialDescriptor =  descriptor
    // ok only steers control flow, deciding whether each read is followed by leaving or by more
    // reads.
    val ok: IntArray?=  FeedItem.state()
    var seen:Int = 0

    var updateAllAutomatically:Boolean = false
    // This local starts false, but when bit 1 stays unset the constructor ignores it and uses
    // true, so this start value does not reach the result.
    var restartDockWhenUpdated:Boolean = false
    val compositeDecoder:CompositeDecoder =  decoder.beginStructure(videoThinkSerialDesc)

    decode@ do {
      // In sequential mode both Booleans are read in order and seen is set to all ones. With ok
      // null, the index loop is skipped.
      if (compositeDecoder.decodeSequentially()) {
        updateAllAutomatically = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 0)
        restartDockWhenUpdated = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 1)
        seen= Integer.MAX_VALUE
        if (ok == null) {
          break@decode
        }
      }
      idx@ while (true) {
        val index: Int = compositeDecoder.decodeElementIndex(videoThinkSerialDesc)
        when (index) {
          -1 -> break@idx
          0 -> {
            // Index 0 sets bit 1. With ok null the loop asks for the next index; otherwise it
            // falls through and also reads index 1.
            updateAllAutomatically = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 0)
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
        // Reached for index 1 or on fall-through from index 0. It sets bit 2, and with ok non-null
        // the loop ends after this read.
        restartDockWhenUpdated = compositeDecoder.decodeBooleanElement(videoThinkSerialDesc, 1)
        seen = 2 or seen
        if (ok != null) {
          break@idx
        }
      }
    } while (false)
    compositeDecoder.endStructure(videoThinkSerialDesc)
    // For example, with only index 1 decoded as false, seen is 2; with ok null, the constructor
    // keeps false and sets updateAllAutomatically to false.
    return UpdateSettings(seen, updateAllAutomatically, restartDockWhenUpdated, null)
  }

}
