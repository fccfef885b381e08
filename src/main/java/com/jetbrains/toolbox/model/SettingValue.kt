/*
 * Pairs an on/off flag (default false) with a text value (default empty) as a serializable model.
 * The companion's write$Self writes each field only when it differs from its default or when the
 * encoder asks for defaults. The seen1 constructor restores fields from the bits a decoder set and
 * uses defaults for the rest. Equality and hashing use both fields together. The companion also
 * keeps a string table and helpers that rebuild entries from packed chunks.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@FA
class SettingValue(val enabled: Boolean = false, val value: String = "") {
   // Used by the serializer: the bits of seen1 tell which fields were decoded.
   constructor(seen1: Int, enabled: Boolean, value: String?, serializationConstructorMarker: Ht?) : this(FeedItem.current(), seen1, enabled, value)

   private constructor(flags: IntArray?, seen1: Int, enabled: Boolean, value: String?) : this(
      if ((seen1 and 1) != 0 && flags == null) enabled else false,
      if ((seen1 and 2) != 0 && flags == null) value!! else ""
   )

   companion object {
      private val strings: Array<String> = Array(6) { "" };

      @JvmStatic
      fun `write$Self`(self: SettingValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
         // The default is false, so true is always written, and false only when the encoder asks
         // for defaults.
         if (self.enabled || output.shouldEncodeElementDefault(serialDesc, 0)) {
            output.encodeBooleanElement(serialDesc, 0, self.enabled);
         }

         // Non-empty text is written; the empty default is written only on the encoder's request.
         if (self.value != "" || output.shouldEncodeElementDefault(serialDesc, 1)) {
            output.encodeStringElement(serialDesc, 1, self.value);
         }
      }

      // Builds the obfuscated string table from its packed chunks.
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(6);
         val count = unpack("", 7, 19, table, 0);
         unpack("", 6, 118, table, count);
         @Suppress("UNCHECKED_CAST")
         return table as Array<String>;
      }

      // Each chunk after the first is preceded by a char holding its length.
      private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
         // Returns the slot index after the last filled one, and decodeStrings passes that index
         // as the start for the second packed source.
         var index = start;
         var chunkLength = firstLength;
         var offset = 0;
         while (true) {
            table[index++] = decrypt(key, prepare(packed.substring(offset, offset + chunkLength)));
            offset += chunkLength;
            if (offset >= packed.length) {
               return index;
            }
            // The char after each chunk gives the length of the following chunk, and offset then
            // skips past that length char.
            chunkLength = packed[offset].code;
            offset++;
         }
      }

      private fun prepare(chunk: String): CharArray {
         val chars = chunk.toCharArray();
         if (chars.size < 2) {
            // A single-character chunk gets an extra XOR with a fixed constant before decrypt
            // runs.
            chars[0] = (chars[0].code xor 0x5e).toChar();
         }
         return chars;
      }

      private fun decrypt(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 positions, and each char is XORed with key xor mask before
            // the result is interned.
            val mask: Int = when (index % 7) {
               0 -> 62
               1 -> 46
               2 -> 124
               3 -> 29
               4 -> 102
               5 -> 111
               else -> 94
            };
            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }
         return String(chars).intern();
      }
   }

   public override fun toString(): String {
      // Joins table entries 5 and 2 around the two field values.
      val prefix: String = strings[5];
      return prefix + this.enabled + strings[2] + this.value + "";
   }

   public override fun hashCode(): Int {
      val flag: Int = if (this.enabled) 1 else 0;
      // Combines the fields with the usual multiplier 31; with enabled = true and value = "a" the
      // result is 1 * 31 + 97 = 128.
      return flag * 31 + this.value.hashCode();
   }

   public override operator fun equals(other: Any?): Boolean {
      if (this !== other) {
         if (other is SettingValue) {
            val that: SettingValue = other;
            // Both fields must match, and value is compared by String equality, not by identity.
            if (this.enabled == that.enabled && this.value == that.value) {
               return true;
            }

            return false;
         }

         return false;
      } else {
         return true;
      }
   }
}
