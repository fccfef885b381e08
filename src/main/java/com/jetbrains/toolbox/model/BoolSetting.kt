/*
 * Holds one boolean switch that defaults to true and can be written and read with
 * kotlinx.serialization. The companion's write$Self emits the field for the serializer. The seen1
 * constructor rebuilds an instance from the bits a decoder set, falling back to true for any field
 * that is not marked. Equality and hashing depend only on enabled. The companion also keeps a
 * string table and helpers that rebuild table entries from packed chunks of text.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@FA
class BoolSetting(val enabled: Boolean = true) {
   // Used by the serializer: the bits of seen1 tell which fields were decoded.
   constructor(seen1: Int, enabled: Boolean, serializationConstructorMarker: Ht?) : this(FeedItem.current(), seen1, enabled)

   private constructor(flags: IntArray?, seen1: Int, enabled: Boolean) : this(
      if ((seen1 and 1) != 0 && flags == null) enabled else true
   )

   companion object {
      private val strings: Array<String> = Array(4) { "" };

      @JvmStatic
      fun `write$Self`(self: BoolSetting, output: CompositeEncoder, serialDesc: SerialDescriptor) {
         // Because the default is true, only a false value is written, unless the encoder asks for
         // default values as well.
         if (!self.enabled || output.shouldEncodeElementDefault(serialDesc, 0)) {
            output.encodeBooleanElement(serialDesc, 0, self.enabled);
         }
      }

      // Builds the obfuscated string table from its packed chunks.
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(4);
         val count = unpack("", 4, 29, table, 0);
         unpack("", 31, 84, table, count);
         @Suppress("UNCHECKED_CAST")
         return table as Array<String>;
      }

      // Each chunk after the first is preceded by a char holding its length.
      private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
         var index = start;
         var chunkLength = firstLength;
         var offset = 0;
         while (true) {
            // Each entry comes from XOR-transforming one chunk of the packed text.
            table[index++] = decrypt(key, prepare(packed.substring(offset, offset + chunkLength)));
            offset += chunkLength;
            if (offset >= packed.length) {
               return index;
            }
            // With firstLength 4, the first entry comes from chars 0 to 3, the char at offset 4
            // holds the next length n, and the next entry spans chars 5 to 4+n; the returned index
            // is the next free slot, so a second call can keep filling the same table.
            chunkLength = packed[offset].code;
            offset++;
         }
      }

      private fun prepare(chunk: String): CharArray {
         val chars = chunk.toCharArray();
         if (chars.size < 2) {
            // A single-character chunk gets an extra XOR with a fixed constant before decrypt
            // runs.
            chars[0] = (chars[0].code xor 0x32).toChar();
         }
         return chars;
      }

      private fun decrypt(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 positions, and each char is XORed with key xor mask;
            // intern() returns the pooled instance for equal strings.
            val mask: Int = when (index % 7) {
               0 -> 104
               1 -> 23
               2 -> 37
               3 -> 96
               4 -> 9
               5 -> 80
               else -> 50
            };
            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }
         return String(chars).intern();
      }
   }

   public override fun toString(): String {
      return strings[2] + this.enabled + "";
   }

   public override fun hashCode(): Int {
      // Returns 1 for true and 0 for false, which matches equals comparing only enabled.
      return if (this.enabled) 1 else 0;
   }

   public override operator fun equals(other: Any?): Boolean {
      // The same reference returns true at once; any other object that is not a BoolSetting,
      // including null, gives false.
      if (this !== other) {
         if (other is BoolSetting) {
            val that: BoolSetting = other;
            if (this.enabled == that.enabled) {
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
