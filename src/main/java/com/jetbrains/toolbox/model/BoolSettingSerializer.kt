/*
 * Converts BoolSetting to and from any kotlinx.serialization format through a single shared
 * serializer object. The descriptor declares one optional element. serialize hands the field
 * writing to BoolSetting.write$Self between beginStructure and endStructure. deserialize collects
 * the field value and a seen1 bit mask, then passes both to BoolSetting's seen1 constructor, which
 * picks defaults for unmarked fields. The companion builds the one instance when the class loads,
 * and its string table supplies the serial names used by the descriptor.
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

/**
 * The constructor is private, so the companion's instance is the only serializer object.
 */
class BoolSettingSerializer private constructor() : GeneratedSerializer<BoolSetting> {
   public override val descriptor: SerialDescriptor

   init {
      // The element count 1 must match the number of addElement calls and the index 0 used by
      // write$Self and deserialize.
      this.descriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1);
      val builder: PluginGeneratedSerialDescriptor = this.descriptor;
      // Passing true marks the element as optional, so input without it still decodes and gets the
      // default.
      builder.addElement(strings[3], true);
   }

   public override fun serialize(encoder: Encoder, obj: BoolSetting) {
      val output: CompositeEncoder = encoder.beginStructure(this.descriptor);
      BoolSetting.`write$Self`(obj, output, this.descriptor);
      output.endStructure(this.descriptor);
   }

   public override fun deserialize(decoder: Decoder): BoolSetting {
      // flags is read once before decoding; it controls both the early exit below and which values
      // BoolSetting's constructor keeps.
      val flags: IntArray? = FeedItem.current();
      var enabled: Boolean = false;
      var seen1: Int = 0;
      val input: CompositeDecoder = decoder.beginStructure(this.descriptor);
      run decoding@{
         // In sequential mode the format supplies every element in order, so element 0 is read
         // directly; 2147483647 (Int.MAX_VALUE) sets all of the low 31 bits and marks every field
         // as present.
         if (input.decodeSequentially()) {
            enabled = input.decodeBooleanElement(this.descriptor, 0);
            seen1 = 2147483647;
            if (flags == null) {
               return@decoding;
            }
         }

         // Otherwise indices arrive in any order until decodeElementIndex returns -1
         // (CompositeDecoder.DECODE_DONE), and any index other than 0 throws
         // UnknownFieldException.
         while (true) {
            val index: Int = input.decodeElementIndex(this.descriptor);
            if (index == -1) {
               break;
            }

            if (index != 0) {
               throw UnknownFieldException(index);
            }

            enabled = input.decodeBooleanElement(this.descriptor, 0);
            // Bit 0 records that enabled came from the input; when flags is non-null, the loop
            // stops after this field.
            seen1 = seen1 or 1;
            if (flags != null) {
               break;
            }
         }
      }

      // The structure must be closed after reading so the format can finish consuming it.
      input.endStructure(this.descriptor);
      return BoolSetting(seen1, enabled, null);
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // The order matches the element indices: index 0 is a Boolean.
      return arrayOf(BooleanSerializer as KSerializer<*>);
   }

   companion object {
      private val strings: Array<String> = Array(5) { "" };
      val instance: BoolSettingSerializer

      init {
         // Created eagerly in the companion initializer, so the instance exists before any
         // serializer call.
         val created: BoolSettingSerializer = BoolSettingSerializer();
         instance = created;
      }

      // Builds the obfuscated string table from its packed chunks.
      private fun decodeStrings(): Array<String> {
         val table = arrayOfNulls<String>(5);
         val count = unpack("", 26, 99, table, 0);
         // The second call starts at the count returned by the first, so both packed sources fill
         // one five-slot table in sequence.
         unpack("", 7, 29, table, count);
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
            chars[0] = (chars[0].code xor 0x47).toChar();
         }
         return chars;
      }

      private fun decrypt(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 positions and is combined with key before each char is
            // XORed.
            val mask: Int = when (index % 7) {
               0 -> 62
               1 -> 69
               2 -> 7
               3 -> 1
               4 -> 85
               5 -> 97
               else -> 71
            };
            chars[index] = (chars[index].code xor (key xor mask)).toChar();
         }
         return String(chars).intern();
      }
   }
}
