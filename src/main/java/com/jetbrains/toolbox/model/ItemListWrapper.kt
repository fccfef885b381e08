/*
 * Holds a list of install steps for kotlinx.serialization. A constructor rebuilds it from decoded
 * fields, and a write routine emits the list only when needed. The secondary constructor takes a
 * bitmask of read elements and substitutes an empty list when the items element was absent. The
 * companion's write skips an empty list unless the encoder wants defaults. toString prefixes the
 * list with an entry from a companion string table, and private helpers build such a table from
 * length-prefixed character chunks by XOR with per-pass keys.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
public data class ItemListWrapper(public val items: List<InstallStep> = emptyList()) {
   @Deprecated(
      message = "This synthesized declaration should not be used directly",
      replaceWith = ReplaceWith(
         expression = ""
      ),
      level = DeprecationLevel.HIDDEN
   )
   /**
    * Bit 0 of seen1 is set when items was read. For example, seen1 = Int.MAX_VALUE takes the given
    * list and seen1 = 0 yields an empty list. When the bit is set, items must be non-null or the
    * !! throws.
    */
   public constructor(seen1: Int, items: List<InstallStep>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
      // A missing element falls back to the default
      if ((seen1 and 1) != 0) items!! else emptyList()
   )

   public override fun toString(): String {
      // The result is the table entry at index 1 followed by the list's own text form.
      return strings[1] + this.items + ""
   }

   public companion object {
      // String table, decrypted once when the class is initialised
      private val strings: Array<String> = Array(5) { "" }

      @JvmStatic
      public fun write(self: ItemListWrapper, output: CompositeEncoder, serialDesc: SerialDescriptor) {
         // An empty list equals the default, so it is left out unless shouldEncodeElementDefault
         // asks for element 0; a non-empty list is always written.
         if (self.items != emptyList<InstallStep>() || output.shouldEncodeElementDefault(serialDesc, 0)) {
            // Each step goes through InstallStepSerializer inside an ArrayList serializer, as
            // element 0 of the descriptor.
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(InstallStepSerializer), self.items)
         }
      }

      // Two blobs of length-prefixed chunks, each chunk decrypted with the blob's key
      @Suppress("UNCHECKED_CAST")
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(5)
         var count = 0
         var blob = ""
         var key = 48
         var chunkLength = 5
         var pass = 0
         // Runs two passes: the first with key 48 and a first chunk of 5 chars, the second with
         // key 39 and a first chunk of 10.
         while (true) {
            var index = 0
            while (true) {
               table[count++] = decryptString(key, xorChars(blob.substring(index, index + chunkLength)))
               index += chunkLength
               if (index >= blob.length) {
                  break
               }
               // After the first chunk, the char at each boundary gives the next chunk's length by
               // its code and is then skipped.
               chunkLength = blob[index].code
               index++
            }
            if (++pass == 2) {
               break
            }
            blob = ""
            key = 39
            chunkLength = 10
         }
         return table as Array<String>
      }

      private fun xorChars(chars: String): CharArray {
         val result: CharArray = chars.toCharArray()
         // Only a one-character chunk gets this extra XOR; longer chunks pass through unchanged.
         if (result.size < 2) {
            result[0] = (result[0].code xor 48).toChar()
         }

         return result
      }

      private fun decryptString(keyPart1: Int, chars: CharArray): String {
         val length: Int = chars.size
         var index: Int = 0

         while (index < length) {
            // The mask is the pass key XOR a constant picked by position mod 7, so index 9 uses
            // the entry for 9 % 7 = 2.
            chars[index] = (chars[index].code xor (keyPart1 xor when (index % 7) {
               0 -> 40
               1 -> 26
               2 -> 110
               3 -> 9
               4 -> 34
               5 -> 50
               else -> 48
            })).toChar()
            index++
         }

         // Interning makes equal table entries share one String instance.
         return String(chars).intern()
      }
   }
}
