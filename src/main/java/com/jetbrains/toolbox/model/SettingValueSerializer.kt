/*
 * Encodes and decodes SettingValue as a two-element structure through one shared serializer
 * object. The descriptor lists a Boolean element at index 0 and a String element at index 1.
 * serialize wraps SettingValue.write$Self in beginStructure and endStructure. deserialize gathers
 * both fields with a seen1 bit mask, bit 0 for the flag and bit 1 for the text, then calls
 * SettingValue's seen1 constructor. The companion builds the singleton eagerly, and its string
 * table provides the serial names used by the descriptor.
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
import kotlinx.serialization.internal.StringSerializer

/**
 * The constructor is private, so instance in the companion is the only object of this type.
 */
class SettingValueSerializer private constructor() : GeneratedSerializer<SettingValue> {
   public override val descriptor: SerialDescriptor

   init {
      // The count 2 must equal the number of addElement calls, and the order of those calls fixes
      // indices 0 and 1.
      this.descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2);
      val builder: PluginGeneratedSerialDescriptor = this.descriptor;
      // Both elements are optional, so either one may be missing from the input and the
      // constructor substitutes its default.
      builder.addElement(strings[1], true);
      builder.addElement(strings[3], true);
   }

   public override fun serialize(encoder: Encoder, obj: SettingValue) {
      val output: CompositeEncoder = encoder.beginStructure(this.descriptor);
      SettingValue.`write$Self`(obj, output, this.descriptor);
      output.endStructure(this.descriptor);
   }

   public override fun deserialize(decoder: Decoder): SettingValue {
      val flags: IntArray? = FeedItem.current();
      var local: Boolean = false;
      var seen1: Int = 0;
      // string stays null until index 1 is read; SettingValue's constructor dereferences it only
      // when bit 1 is set.
      var string: String? = null;
      val input: CompositeDecoder = decoder.beginStructure(this.descriptor);
      run decoding@{
         // Sequential mode reads both elements in declared order, and ORing with 2147483647 sets
         // bits 0 and 1 together.
         if (input.decodeSequentially()) {
            local = input.decodeBooleanElement(this.descriptor, 0);
            string = input.decodeStringElement(this.descriptor, 1);
            seen1 = seen1 or 2147483647;
            if (flags == null) {
               return@decoding;
            }
         }

         // In indexed mode elements can arrive in any order, -1 ends the structure, and any index
         // other than 0 or 1 is rejected with UnknownFieldException.
         while (true) {
            val index: Int = input.decodeElementIndex(this.descriptor);
            if (index == -1) {
               break;
            }

            if (index != 0) {
               if (index != 1) {
                  throw UnknownFieldException(index);
               }

               string = input.decodeStringElement(this.descriptor, 1);
               // Reading the text sets bit 1; when flags is non-null the loop stops here and bit 0
               // may stay clear.
               seen1 = seen1 or 2;
               if (flags != null) {
                  break;
               }
            } else {
               local = input.decodeBooleanElement(this.descriptor, 0);
               seen1 = seen1 or 1;
               // When flags is non-null, reading the flag is followed at once by the text at index
               // 1, so both bits are set before the loop ends.
               if (flags != null) {
                  string = input.decodeStringElement(this.descriptor, 1);
                  seen1 = seen1 or 2;
                  break;
               }
            }
         }
      }

      // The structure must be closed after reading so the format can finish consuming it.
      input.endStructure(this.descriptor);
      return SettingValue(seen1, local, string, null);
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // The order must match the descriptor indices: Boolean at 0, String at 1.
      return arrayOf(BooleanSerializer as KSerializer<*>, StringSerializer as KSerializer<*>);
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
         // The second call starts at the count returned by the first, so the two packed sources
         // fill one six-slot table in sequence.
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
            // A single-character chunk gets an extra XOR with a fixed constant.
            chars[0] = (chars[0].code xor 6).toChar();
         }
         return chars;
      }

      private fun decrypt(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 positions and is XORed with key before it is applied to
            // each char.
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
