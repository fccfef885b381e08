/*
 * Wraps a nullable list of strings for kotlinx.serialization, with value equality and a toString
 * that prefixes an entry from a companion string table. Its only constructor takes the bitmask of
 * read elements and rejects construction when the values element is missing. Every instance
 * therefore comes from a caller that sets bit 0. write emits the element every time, null
 * included. equals and hashCode both depend only on values, which keeps them consistent.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable
public class StringListWrapper {
   /**
    * Null is allowed and kept as is; for equality and hashing it is distinct from an empty list.
    */
   private val values: List<String>?

   public constructor(seen1: Int, values: List<String>?, serializationConstructorMarker: SerializationConstructorMarker?) {
      // The single element is required
      if ((seen1 and 1) == 0) {
         // The missing field is reported with the table entry at index 3. For example, seen1 = 0
         // throws, while seen1 = 1 stores values even when they are null.
         throw MissingFieldException(strings[3])
      }
      this.values = values
   }

   public override fun toString(): String {
      return strings[0] + this.values + ""
   }

   override fun hashCode(): Int {
      val result: Int
      // A null list hashes to 0, consistent with equals treating two null lists as equal.
      if (this.values == null) {
         result = 0
      } else {
         result = this.values.hashCode()
      }

      return result
   }

   override operator fun equals(other: Any?): Boolean {
      // Identity returns true at once; otherwise only another StringListWrapper whose values are
      // equal by List.equals matches.
      if (this !== other) {
         if (other is StringListWrapper) {
            if (this.values == other.values) {
               return true
            }
         }

         return false
      } else {
         return true
      }
   }

   public companion object {
      // String table, decrypted once when the class is initialised
      private val strings: Array<String> = Array(5) { "" }

      @JvmStatic
      public fun write(self: StringListWrapper, output: CompositeEncoder, serialDesc: SerialDescriptor) {
         // There is no default check here: the element is always encoded, and a null list goes
         // through the nullable path instead of being skipped.
         output.encodeNullableSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.values)
      }

      // Two blobs of length-prefixed chunks, each chunk decrypted with the blob's key
      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(5)
         var count = 0
         var blob = ""
         var key = 92
         var chunkLength = 33
         var pass = 0
         // Runs two passes: key 92 with a first chunk of 33 chars, then key 32 with a first chunk
         // of 6.
         while (true) {
            var index = 0
            while (true) {
               table[count++] = decryptString(key, xorChars(blob.substring(index, index + chunkLength)))
               index += chunkLength
               if (index >= blob.length) {
                  break
               }
               // Each later chunk's length is the code of the char at the boundary, which is then
               // skipped.
               chunkLength = blob[index].code
               index++
            }
            if (++pass == 2) {
               break
            }
            blob = ""
            key = 32
            chunkLength = 6
         }
         return table as Array<String>
      }

      private fun xorChars(chars: String): CharArray {
         val result: CharArray = chars.toCharArray()
         // Only a one-character chunk gets this extra XOR with 107.
         if (result.size < 2) {
            result[0] = (result[0].code xor 107).toChar()
         }

         return result
      }

      private fun decryptString(keyPart1: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index: Int = 0

         while (index < length) {
            // The per-char mask is the pass key XOR a constant chosen by index % 7, repeating
            // every seven chars.
            chars[index] = (chars[index].code xor (keyPart1 xor when (index % 7) {
               0 -> 63
               1 -> 83
               2 -> 15
               3 -> 76
               4 -> 68
               5 -> 77
               else -> 107
            })).toChar()
            index++
         }

         return String(chars).intern()
      }
   }
}
