/*
 * Holds an account's optional full name, login and extra text, plus the required token, which also
 * serves as the account id. Serialization goes through UserCredentialsSerializer. On read, the
 * serializer's bit mask reaches the mask-taking constructor, where bits 1, 2 and 4 keep or null
 * the optional fields. A clear bit 8 throws MissingFieldException. On write, writeSelf emits the
 * fields in index order 0 to 3, and both directions must agree on that order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

/**
 * The custom serializer supplies the element names and order through its own descriptor.
 */
@Serializable(with = UserCredentialsSerializer::class)
data class UserCredentials(
        @SerialName("full_name") val fullName: String? = null,
        @SerialName("jba_login") val jbaLogin: String? = null,
        val extraInfo: String? = null,
        val token: String
) {

  // used by the serializer; a missing token is an error
  constructor(
          seen1: Int,
          fullName: String?,
          jbaLogin: String?,
          extraInfo: String?,
          token: String?,
          serializationConstructorMarker: SerializationConstructorMarker?
  ) : this(
          if ((seen1 and 1) != 0) fullName else null,
          if ((seen1 and 2) != 0) jbaLogin else null,
          if ((seen1 and 4) != 0) extraInfo else null,
          if ((seen1 and 8) == 0) throw MissingFieldException(decodedStrings[6]) else token!!
  )

  /** An account known by its id alone. */
  constructor(id: String) : this(token = id)

  /** The account's id: the one field a profile must hold. */
  val id: String get() = token

  /**
   * The output joins labels from decodedStrings with the field values. StringBuilder.append writes
   * a null field as the text null, so UserCredentials("x") prints null for all three optional
   * fields. Appending "" adds nothing.
   */
  override fun toString(): String {
    return StringBuilder().append(decodedStrings[5]).append(fullName).append(decodedStrings[2]).append(jbaLogin)
        .append(decodedStrings[3]).append(extraInfo).append(decodedStrings[4]).append(token)
        .append("").toString()
  }

  companion object {
    /**
     * Nine label slots. toString reads indices 2 to 5, and the mask constructor reads index 6.
     */
    private val decodedStrings: Array<String> = Array(9) { "" }

    /**
     * Fills nine slots the same way as the serializer's decoder. The first chunk is 10 characters
     * with key 35. After the first table ends, the loop continues with chunk length 4 and key 49.
     * Each chunk after the first takes its length from the character code that comes before it.
     */
    private fun decodeStrings(): Array<String> = run {
      val res = arrayOfNulls<String>(9)
      var idx = 0
      var strings = ""
      var i = strings.length
      var tmp = 10
      var tmp0 = -1
      outer@ while (true) {
        var key: Int = 35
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
            tmp = 4
            tmp0 = -1
          }
          key = 49
          tmp0 += 1
          value = strings.substring(tmp0, tmp0 + tmp)
          ignore = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      (res as Array<String>)
    }

    @JvmStatic
    fun writeSelf(self: UserCredentials, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // A null optional field is the default value, so it is written only when the encoder asks
      // for defaults. If it is skipped, its mask bit stays clear on read and the field comes back
      // null, so a round trip keeps it.
      if (self.fullName != null||output.shouldEncodeElementDefault(serialDesc, 0)) {
        output.encodeNullableSerializableElement(serialDesc, 0, String.serializer(), self.fullName)
      }

      if (self.jbaLogin != null||output.shouldEncodeElementDefault(serialDesc, 1)) {
        output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.jbaLogin)
      }

      if (self.extraInfo != null||output.shouldEncodeElementDefault(serialDesc, 2)) {
        output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.extraInfo)
      }

      // The token is never null, so it is always written and bit 8 is always set when it is read
      // back.
      output.encodeStringElement(serialDesc, 3, self.token)
    }

    private fun decodeChars(value: String) = with(value.toCharArray()) {
      // Only a one-character input changes, by XOR with 20. Longer arrays pass through unchanged,
      // and an empty array has no index 0 to read.
      if (size < 2) this[0] = (this[0].code xor 20).toChar()
      this
    }

    /**
     * Each character is XORed with key xor a value that repeats every 7 positions. For example,
     * position 3 with key 35 uses 35 xor 103 = 68. The result is interned.
     */
    private fun decodeText(key: Int, value: CharArray): String {
      value.indices.forEach {
        val skey = when (it % 7) {
          0 -> 94
          1 -> 60
          2 -> 72
          3 -> 103
          4 -> 60
          5 -> 81
          else -> 20
        }
        value[it] = (value[it].code xor (key xor skey)).toChar()
      }
      return String(value).intern()
    }
  }
}
