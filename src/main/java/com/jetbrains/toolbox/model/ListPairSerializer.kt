/*
 * Serializes and deserializes ListPair values as a structure of two string-list elements for
 * kotlinx.serialization. serialize opens a structure and leaves the element writing to
 * ListPair.write. deserialize reads the elements either in order or by index, tracks which ones
 * arrived in a bitmask and passes it with the values to ListPair's four-argument constructor. The
 * descriptor takes its name and element names from a private string table, and its element order
 * must match the indices used in both directions. Private helpers build that table from
 * length-prefixed chunks XORed with per-pass keys.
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
public object ListPairSerializer : GeneratedSerializer<ListPair> {
   // String table, decrypted once when the object is initialised
   private val strings: Array<String> = Array(6) { "" }

   /**
    * The element count 2 must match the two addElement calls; both are marked optional (true), so
    * input may lack either list.
    */
   public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
      addElement(strings[1], true)
      addElement(strings[3], true)
   }

   public override fun serialize(encoder: Encoder, value: ListPair) {
      val desc: SerialDescriptor = descriptor
      val output = encoder.beginStructure(desc)
      ListPair.write(value, output, desc)
      // The structure is ended with the same descriptor it was begun with, after ListPair.write
      // has emitted its elements.
      output.endStructure(desc)
   }

   public override fun deserialize(decoder: Decoder): ListPair {
      val desc: SerialDescriptor = descriptor
      // One bit per element that was read
      var seen: Int = 0
      var first: List<String>? = null
      var second: List<String>? = null
      val input = decoder.beginStructure(desc)
      // Sequential formats promise every element in descriptor order, so both lists are read
      // directly and seen is set to all bits.
      if (input.decodeSequentially()) {
         first = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer))
         second = input.decodeSerializableElement(desc, 1, ArrayListSerializer(StringSerializer))
         seen = Int.MAX_VALUE
      } else {
         while (true) {
            // -1 is the end-of-structure index, 0 and 1 map to first and second, and any other
            // index throws UnknownFieldException.
            when (val index = input.decodeElementIndex(desc)) {
               -1 -> break
               0 -> {
                  // The earlier list is passed as the old value for a repeated element. seen |= 1
                  // marks first and seen |= 2 marks second, so input holding only second ends with
                  // seen = 2.
                  first = input.decodeSerializableElement(desc, 0, ArrayListSerializer(StringSerializer), first)
                  seen = seen or 1
               }
               1 -> {
                  second = input.decodeSerializableElement(desc, 1, ArrayListSerializer(StringSerializer), second)
                  seen = seen or 2
               }
               else -> throw UnknownFieldException(index)
            }
         }
      }

      input.endStructure(desc)
      // The trailing null fills the constructor's marker parameter.
      return ListPair(seen, first, second, null)
   }

   public override fun typeParametersSerializers(): Array<KSerializer<*>> {
      // ListPair has no type parameters, so the inherited default is kept.
      return super.typeParametersSerializers()
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // Gives one serializer per element in descriptor order, the same ones deserialize uses for
      // elements 0 and 1.
      return arrayOf<KSerializer<*>>(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer))
   }

   // Two blobs of length-prefixed chunks, each chunk decrypted with the blob's key
   @Suppress("UNCHECKED_CAST")
   private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(6)
      var count = 0
      var blob = ""
      var key = 108
      var chunkLength = 26
      var pass = 0
      // Runs two passes: key 108 with a first chunk of 26 chars, then key 62 with a first chunk of
      // 7.
      while (true) {
         var index = 0
         while (true) {
            table[count++] = decryptString(key, xorChars(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= blob.length) {
               break
            }
            // Past the first chunk, each boundary char's code is the next chunk's length, and that
            // char is skipped.
            chunkLength = blob[index].code
            index++
         }
         if (++pass == 2) {
            break
         }
         blob = ""
         key = 62
         chunkLength = 7
      }
      return table as Array<String>
   }

   private fun xorChars(chars: String): CharArray {
      val result: CharArray = chars.toCharArray()
      // Only a one-character chunk gets this extra XOR with 6.
      if (result.size < 2) {
         result[0] = (result[0].code xor 6).toChar()
      }

      return result
   }

   private fun decryptString(keyPart1: Int, chars: CharArray): String {
      val length: Int = chars.size
      var index: Int = 0

      while (index < length) {
         // The mask is the pass key XOR a constant chosen by index mod 7; index 7 wraps back to
         // the entry for 0.
         chars[index] = (chars[index].code xor (keyPart1 xor when (index % 7) {
            0 -> 73
            1 -> 43
            2 -> 111
            3 -> 56
            4 -> 12
            5 -> 121
            else -> 6
         })).toChar()
         index++
      }

      return String(chars).intern()
   }
}
