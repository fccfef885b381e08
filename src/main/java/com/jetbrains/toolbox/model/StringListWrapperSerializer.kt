/*
 * Serializes and deserializes StringListWrapper as a one-element structure whose element is a list
 * of strings. serialize runs StringListWrapper.write between beginStructure and endStructure.
 * deserialize reads the element sequentially or by index, records in a bitmask whether it arrived
 * and hands both to StringListWrapper's constructor, which throws when the bit is clear. The
 * descriptor's names come from a private string table built from length-prefixed chunks by XOR
 * with per-pass keys.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(
      expression = ""
   ),
   level = DeprecationLevel.HIDDEN
)
public object StringListWrapperSerializer : GeneratedSerializer<StringListWrapper> {
   // String table, decrypted once when the object is initialised
   private val strings: Array<String> = Array(5) { "" }

   /**
    * The single element is added as non-optional (false), in line with the constructor that
    * rejects input without it.
    */
   public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 1).apply {
      addElement(strings[4], false)
   }

   public override fun serialize(encoder: Encoder, value: StringListWrapper) {
      val desc: SerialDescriptor = descriptor
      val output = encoder.beginStructure(desc)
      StringListWrapper.write(value, output, desc)
      // The structure ends with the same descriptor after write has emitted element 0.
      output.endStructure(desc)
   }

   public override fun deserialize(decoder: Decoder): StringListWrapper {
      val desc: SerialDescriptor = descriptor
      // One bit per element that was read
      var seen: Int = 0
      var values: List<String>? = null
      val input = decoder.beginStructure(desc)
      // In sequential mode the one element is read directly and seen gets all bits set, which
      // passes the constructor's bit-0 check.
      if (input.decodeSequentially()) {
         values = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer))
         seen = Int.MAX_VALUE
      } else {
         while (true) {
            // -1 ends the loop; input with no element leaves seen at 0, so construction throws
            // MissingFieldException.
            val index: Int = input.decodeElementIndex(desc)
            if (index == -1) {
               break
            }

            // Only index 0 exists, so any other index throws UnknownFieldException.
            if (index != 0) {
               throw UnknownFieldException(index)
            }

            // A repeated element is decoded with the earlier list as its old value.
            values = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer), values)
            seen = seen or 1
         }
      }

      input.endStructure(desc)
      return StringListWrapper(seen, values, null)
   }

   public override fun typeParametersSerializers(): Array<KSerializer<*>> {
      // StringListWrapper has no type parameters, so the inherited default is kept.
      return super.typeParametersSerializers()
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // Gives one serializer, for element 0, the same one deserialize uses.
      return arrayOf<KSerializer<*>>(ArrayListSerializer(StringSerializer))
   }

   // Two blobs of length-prefixed chunks, each chunk decrypted with the blob's key
   @Suppress("UNCHECKED_CAST")
   private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(5)
      var count = 0
      var blob = ""
      var key = 33
      var chunkLength = 7
      var pass = 0
      // Runs two passes: key 33 with a first chunk of 7 chars, then key 70 with a first chunk of
      // 5.
      while (true) {
         var index = 0
         while (true) {
            table[count++] = decryptString(key, xorChars(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= blob.length) {
               break
            }
            // The boundary char's code sets the next chunk's length, and that char is skipped.
            chunkLength = blob[index].code
            index++
         }
         if (++pass == 2) {
            break
         }
         blob = ""
         key = 70
         chunkLength = 5
      }
      return table as Array<String>
   }

   private fun xorChars(chars: String): CharArray {
      val result: CharArray = chars.toCharArray()
      // Only a one-character chunk gets this extra XOR with 20.
      if (result.size < 2) {
         result[0] = (result[0].code xor 20).toChar()
      }

      return result
   }

   private fun decryptString(keyPart1: Int, chars: CharArray): String {
      val length: Int = chars.size
      var index: Int = 0

      while (index < length) {
         // The mask is the pass key XOR a constant picked by index mod 7, so index 12 uses the
         // entry for 5.
         chars[index] = (chars[index].code xor (keyPart1 xor when (index % 7) {
            0 -> 34
            1 -> 125
            2 -> 86
            3 -> 90
            4 -> 59
            5 -> 78
            else -> 20
         })).toChar()
         index++
      }

      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
   }
}
