/*
 * Writes and reads UiFusGroupsRequest as a structure of two string-list elements. init unpacks a
 * six-slot string table from two packed texts, each with its own key, and names the descriptor
 * from the table's slots. deserialize reads both lists in one sequential pass or by element index,
 * then passes a mask of the elements it read to the constructor. The session id, read once per
 * call, decides whether the index loop keeps going after an element.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object UiFusGroupsRequestSerializer : GeneratedSerializer<UiFusGroupsRequest> {
   private val descriptorStrings: Array<String>
   override val descriptor: SerialDescriptor

   init {
      // Unpacks the encoded string table: two packed strings, each a run of length-prefixed chunks
      val strings = arrayOfNulls<String>(6)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 5
      var offset = -1
      var key = 4
      var lastPass = false
      while (true) {
         offset++
         if (packed.isEmpty()) { strings.fill(""); break }
         strings[count++] = decodeString(key, toCharArrayXor(packed.substring(offset, offset + chunkLength)))
         offset += chunkLength
         // Example: a 9-char text with chunkLength 5 first gives chunk [0,5). Its char 5 sets the
         // next length, say 3. The loop's increment then moves offset to 6, giving chunk [6,9),
         // which ends this text.
         if (offset < packedLength) {
            chunkLength = packed[offset].code
            continue
         }
         if (lastPass) {
            break
         }
         // After the first text runs out, the second is unpacked with a first-chunk length of 7
         // and key 17. lastPass ends the loop after it.
         packed = ""
         packedLength = packed.length
         chunkLength = 7
         offset = -1
         key = 17
         lastPass = true
      }
      @Suppress("UNCHECKED_CAST")
      val table = strings as Array<String>
      descriptorStrings = table

      // Slot 2 is the serial name and 2 is the element count. Slots 5 and 1 name elements 0 and 1,
      // both required.
      val generatedDescriptor = PluginGeneratedSerialDescriptor(descriptorStrings[2], this, 2);
      generatedDescriptor.addElement(descriptorStrings[5], false);
      generatedDescriptor.addElement(descriptorStrings[1], false);
      this.descriptor = generatedDescriptor;
   }

   override fun typeParametersSerializers(): Array<KSerializer<*>> {
      return super.typeParametersSerializers();
   }

   override fun childSerializers(): Array<KSerializer<*>> {
      return arrayOf<KSerializer<*>>(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer));
   }

   override fun serialize(encoder: Encoder, value: UiFusGroupsRequest) {
      val output: CompositeEncoder = encoder.beginStructure(this.descriptor);
      UiFusGroupsRequest.writeSelf(value, output, this.descriptor);
      output.endStructure(this.descriptor);
   }

   override fun deserialize(decoder: Decoder): UiFusGroupsRequest {
      val serialDescriptor: SerialDescriptor = this.descriptor
      var seenMask: Int = 0
      // With a null session id each decoded element is followed by the next one in order
      val sessionId: String? = SessionInfo.getSessionId()
      var firstList: List<String>? = null
      var secondList: List<String>? = null
      val input: CompositeDecoder = decoder.beginStructure(serialDescriptor)
      var finished = false
      if (input.decodeSequentially()) {
         firstList = input.decodeSerializableElement(serialDescriptor, 0, ArrayListSerializer(StringSerializer))
         secondList = input.decodeSerializableElement(serialDescriptor, 1, ArrayListSerializer(StringSerializer))
         // Int.MAX_VALUE sets every bit, covering both element bits 1 and 2.
         seenMask = Int.MAX_VALUE
         // With a session id set, the sequential read is final; without one, the index loop still
         // runs.
         finished = sessionId != null
      }

      if (!finished) {
         loop@ while (true) {
            val index: Int = input.decodeElementIndex(serialDescriptor)
            when (index) {
               -1 -> break@loop
               0 -> {
                  firstList = input.decodeSerializableElement(serialDescriptor, 0, ArrayListSerializer(StringSerializer), firstList)
                  seenMask = seenMask or 1
                  if (sessionId != null) {
                     continue@loop
                  }
               }
               // Index 1 has no body of its own and falls through to the element-1 read after the
               // when.
               1 -> {}
               else -> throw UnknownFieldException(index)
            }
            // Reached for index 1, and also for index 0 when there is no session id. The earlier
            // secondList goes in as the old value.
            secondList = input.decodeSerializableElement(serialDescriptor, 1, ArrayListSerializer(StringSerializer), secondList)
            seenMask = seenMask or 2
            // Without a session id the loop stops after this read, so index 0 alone reads both
            // lists in one pass. With a session id, the loop runs until the index is -1.
            if (sessionId == null) {
               break@loop
            }
         }
      }

      input.endStructure(serialDescriptor)
      return UiFusGroupsRequest(seenMask, firstList, secondList, null)
   }

   /**
    * Only a one-char chunk gets the extra XOR with 37.
    */
   private fun toCharArrayXor(s: String): CharArray {
      val chars: CharArray = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 37).toChar()
      }

      return chars
   }

   /**
    * Masks repeat every seven positions, so index 8 takes the index-1 mask 97. Applying the same
    * key and index twice gives back the input.
    */
   private fun decodeString(key: Int, str: CharArray): String {
      val length: Int = str.size
      var index: Int = 0

      while (index < length) {
         val current: Char = str[index]
         val mask: Int = when (index % 7) {
            0 -> 20
            1 -> 97
            2 -> 45
            3 -> 52
            4 -> 68
            5 -> 77
            else -> 37
         }

         str[index] = (current.code xor (key xor mask)).toChar()
         index++
      }

      return String(str).intern()
   }
}
