/*
 * Reads and writes UserCredentials as four elements: three nullable optional strings at indices 0
 * to 2 and a required string token at index 3. serialize wraps UserCredentials.writeSelf between
 * beginStructure and endStructure. deserialize reads the elements in whatever order the format
 * gives them and records each one as bit 1, 2, 4 or 8. It then passes that mask to
 * UserCredentials' mask constructor, which throws if the token bit is missing. The descriptor,
 * childSerializers and both directions must agree on the same four indices.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object UserCredentialsSerializer : GeneratedSerializer<UserCredentials> {
  /**
   * Holds the serial name and element names that descriptor reads. It is declared before
   * descriptor so it is initialized first.
   */
  private val strings: Array<String> = Array(8) { "" }

  /**
   * Fills eight slots by chunking a character table as the other decoders do. The first chunk is 9
   * characters with key 103. The second table uses length 3 and key 7.
   */
  private fun decodeStrings(): Array<String> = run {
    val res = arrayOfNulls<String>(8)
    var idx = 0
    var strings = ""
    var i = strings.length
    var tmp = 9
    var tmp0 = -1
    outer@ while (true) {
      var key: Int = 103
      tmp0++
      var value = strings.substring(tmp0, tmp0 + tmp)
      var ignore: Int = -1
      while (true) {
        value = decodeText(key, decodeChars(value))
        res[idx++] = value
        tmp0 += tmp
        if (ignore == 0) {
          if (tmp0 >= i) {
            break@outer
          }
          tmp = strings[tmp0].code
        } else {
          if (tmp0 < i) {
            tmp = strings[tmp0].code
            continue@outer
          }
          // first table is done, continue with the second one
          strings = ""
          i = strings.length
          tmp = 3
          tmp0 = -1
        }
        key = 7
        tmp0 += 1
        value = strings.substring(tmp0, tmp0 + tmp)
        ignore = 0
      }
    }
    @Suppress("UNCHECKED_CAST")
    (res as Array<String>)
  }

  /**
   * The true flags mark indices 0 to 2 as optional. Index 3, the token, is the only required
   * element.
   */
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor(strings[2], this, 4).apply {
        addElement(strings[3], true)
        addElement(strings[0], true)
        addElement(strings[5], true)
        addElement(strings[6], false)
      }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * There is one serializer per index. The first three accept null, matching the nullable optional
   * fields.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(String.serializer().nullable, String.serializer().nullable, String.serializer().nullable,
          String.serializer())

  override fun serialize(encoder: Encoder, value: UserCredentials) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    UserCredentials.writeSelf(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): UserCredentials {
    val serialDesc = descriptor
    var bitMask0 = 0
    var fullName: String? = null
    var jbaLogin: String? = null
    var extraInfo: String? = null
    var token: String? = null
    val input = decoder.beginStructure(serialDesc)
    // A sequential format delivers all four elements in order. The mask becomes all ones, so bit 8
    // is set and the constructor does not throw.
    if (input.decodeSequentially()) {
      fullName = input.decodeNullableSerializableElement(serialDesc, 0, String.serializer())
      jbaLogin = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer())
      extraInfo = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer())
      token = input.decodeStringElement(serialDesc, 3)
      bitMask0 = Int.MAX_VALUE
    } else {
      var done = false
      var readField: Int
      while (!done) {
        readField = input.decodeElementIndex(serialDesc)
        // When an optional element repeats, its earlier value is passed in as the previous value.
        // The token is simply read again.
        when (readField) {
          CompositeDecoder.DECODE_DONE -> done = true
          0 -> {
            fullName = input.decodeNullableSerializableElement(serialDesc, 0, String.serializer(), fullName)
            bitMask0 = bitMask0 or 1
          }
          1 -> {
            jbaLogin = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), jbaLogin)
            bitMask0 = bitMask0 or 2
          }
          2 -> {
            extraInfo = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), extraInfo)
            bitMask0 = bitMask0 or 4
          }
          3 -> {
            token = input.decodeStringElement(serialDesc, 3)
            bitMask0 = bitMask0 or 8
          }
          else -> throw UnknownFieldException(readField)
        }
      }
    }
    input.endStructure(serialDesc)
    // For example, input holding only the token gives mask 8 and three null fields. Input without
    // the token leaves bit 8 clear, so the constructor throws MissingFieldException.
    return UserCredentials(bitMask0, fullName, jbaLogin, extraInfo, token, null)
  }

  /**
   * Only a one-character input changes, by XOR with 5. An empty array has no index 0.
   */
  private fun decodeChars(value: String) = with(value.toCharArray()) {
    if (size < 2) this[0] = (this[0].code xor 5).toChar()
    this
  }

  /**
   * Each character is XORed with key xor a value chosen by its position modulo 7. For example,
   * position 8 maps to 1, so key 103 gives 103 xor 70 = 33. The result is interned.
   */
  private fun decodeText(key: Int, value: CharArray): String {
    value.indices.forEach {
      val skey = when (it % 7) {
        0 -> 75
        1 -> 70
        2 -> 63
        3 -> 16
        4 -> 56
        5 -> 49
        else -> 5
      }
      value[it] = (value[it].code xor (key xor skey)).toChar()
    }
    return String(value).intern()
  }
}
