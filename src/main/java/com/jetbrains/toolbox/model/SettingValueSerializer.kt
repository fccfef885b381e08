package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

class SettingValueSerializer private constructor() : GT<SettingValue> {
   public override val descriptor: FL

   init {
      this.descriptor = He(strings[4], this, 2);
      val builder: He = this.descriptor as He;
      builder.a(strings[1], true);
      builder.a(strings[3], true);
   }

   public override fun serialize(encoder: Gp, obj: SettingValue) {
      val output: Gl = encoder.b(this.descriptor);
      SettingValue.`write$Self`(obj, output, this.descriptor);
      output.a(this.descriptor);
   }

   public override fun deserialize(decoder: Gn): SettingValue {
      val flags: IntArray? = SerialFlags.current();
      var local: Boolean = false;
      var seen1: Int = 0;
      var string: String? = null;
      val input: Gi = decoder.e(this.descriptor);
      run decoding@{
         if (input.b()) {
            local = input.a(this.descriptor, 0);
            string = input.i(this.descriptor, 1);
            seen1 = seen1 or 2147483647;
            if (flags == null) {
               return@decoding;
            }
         }

         while (true) {
            val index: Int = input.b(this.descriptor);
            if (index == -1) {
               break;
            }

            if (index != 0) {
               if (index != 1) {
                  throw bn(index);
               }

               string = input.i(this.descriptor, 1);
               seen1 = seen1 or 2;
               if (flags != null) {
                  break;
               }
            } else {
               local = input.a(this.descriptor, 0);
               seen1 = seen1 or 1;
               if (flags != null) {
                  string = input.i(this.descriptor, 1);
                  seen1 = seen1 or 2;
                  break;
               }
            }
         }
      }

      input.a(this.descriptor);
      return SettingValue(seen1, local, string, null);
   }

   public override fun a(): Array<Ft<*>> {
      return arrayOf(GN.b as Ft<*>, Hv.b as Ft<*>);
   }

   companion object {
      private val strings: Array<String> = Array(6) { "" };
      val instance: SettingValueSerializer

      init {
         val created: SettingValueSerializer = SettingValueSerializer();
         instance = created;
      }

      // Builds the obfuscated string table from its packed chunks.
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(6);
         val count = unpack("", 7, 109, table, 0);
         unpack("", 62, 62, table, count);
         @Suppress("UNCHECKED_CAST")
         return table as Array<String>;
      }

      // Each chunk after the first is preceded by a char holding its length.
      private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
         var index = start;
         var chunkLength = firstLength;
         var offset = 0;
         while (true) {
            table[index++] = decrypt(key, prepare(packed.substring(offset, offset + chunkLength)));
            offset += chunkLength;
            if (offset >= packed.length) {
               return index;
            }
            chunkLength = packed[offset].code;
            offset++;
         }
      }

      private fun prepare(chunk: String): CharArray {
         val chars = chunk.toCharArray();
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 6).toChar();
         }
         return chars;
      }

      private fun decrypt(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val mask: Int = when (index % 7) {
               0 -> 107
               1 -> 37
               2 -> 3
               3 -> 79
               4 -> 100
               5 -> 97
               else -> 6
            };
            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }
         return String(chars).intern();
      }
   }
}
