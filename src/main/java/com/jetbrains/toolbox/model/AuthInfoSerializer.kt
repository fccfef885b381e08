/*
 * Converts AuthInfo to and from kotlinx.serialization's structured form as two elements: user
 * credentials at index 0 and account tokens at index 1. Writing opens a structure, lets
 * AuthInfo.writeSelf emit the elements, then closes it. Reading accepts the elements in any order
 * and sets one bit in a mask for each element it sees. It passes that mask to an AuthInfo
 * constructor, which decides what a missing element means.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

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

object AuthInfoSerializer : GeneratedSerializer<AuthInfo> {
  /**
   * Holds the serial name and element names that descriptor reads at indices 5, 3 and 2. It is
   * declared first because an object's properties initialize from top to bottom.
   */
  private val strings: Array<String> = Array(6) { "" }

  /**
   * Fills six slots by splitting a character table into chunks and passing each chunk through
   * decodeChars and then decodeText. The first chunk is 7 characters long. Each later length is
   * the code of the character just before the chunk, and the tmp0 increment steps past that
   * character. When the first table ends, the loop moves to the second table with key 94.
   */
  private fun decodeStrings(): Array<String> = run {
    val res = arrayOfNulls<String>(6)
    var idx = 0
    var strings = ""
    var i = strings.length
    var tmp = 7
    var tmp0 = -1
    outer@ while (true) {
      var key: Int = 17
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
          tmp = 7
          tmp0 = -1
        }
        key = 94
        tmp0 += 1
        value = strings.substring(tmp0, tmp0 + tmp)
        ignore = 0
      }
    }
    @Suppress("UNCHECKED_CAST")
    (res as Array<String>)
  }

  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
        // Both elements are added with isOptional set to false. Their order fixes indices 0 and 1.
        addElement(strings[3], false)
        addElement(strings[2], false)
      }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * The order must match the descriptor's indices: credentials first, tokens second.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(UserCredentialsSerializer, AccountTokensSerializer)

  override fun serialize(encoder: Encoder, value: AuthInfo) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    AuthInfo.writeSelf(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): AuthInfo {
    val serialDesc = descriptor
    var bitMask0 = 0
    var credentials: UserCredentials? = null
    var tokens: AccountTokens? = null
    val input = decoder.beginStructure(serialDesc)
    // A sequential format supplies every element in index order, so the mask becomes all ones.
    if (input.decodeSequentially()) {
      credentials = input.decodeSerializableElement(serialDesc, 0, UserCredentialsSerializer)
      tokens = input.decodeSerializableElement(serialDesc, 1, AccountTokensSerializer)
      bitMask0 = Int.MAX_VALUE
    } else {
      var done = false
      var readField: Int
      while (!done) {
        readField = input.decodeElementIndex(serialDesc)
        // When an element repeats, its earlier value is passed in as the previous value. Bits 1
        // and 2 record which elements appeared.
        when (readField) {
          CompositeDecoder.DECODE_DONE -> done = true
          0 -> {
            credentials = input.decodeSerializableElement(serialDesc, 0, UserCredentialsSerializer, credentials)
            bitMask0 = bitMask0 or 1
          }
          1 -> {
            tokens = input.decodeSerializableElement(serialDesc, 1, AccountTokensSerializer, tokens)
            bitMask0 = bitMask0 or 2
          }
          else -> throw UnknownFieldException(readField)
        }
      }
    }
    input.endStructure(serialDesc)
    // For example, a payload that holds only tokens gives mask 2 and null credentials. The final
    // null fills the constructor's marker parameter.
    return AuthInfo(bitMask0, credentials, tokens, null)
  }

  private fun decodeChars(value: String) = with(value.toCharArray()) {
    if (size < 2) this[0] = (this[0].code xor 13).toChar()
    this
  }

  /**
   * XORs each character with key xor a value that repeats every 7 positions, then interns the
   * result. For example, position 9 uses 9 % 7 = 2, so with key 17 the mask is 17 xor 15 = 30.
   */
  private fun decodeText(key: Int, value: CharArray): String {
    value.indices.forEach {
      val skey = when (it % 7) {
        0 -> 70
        1 -> 32
        2 -> 15
        3 -> 24
        4 -> 59
        5 -> 3
        else -> 13
      }
      value[it] = (value[it].code xor (key xor skey)).toChar()
    }
    return String(value).intern()
  }
}
