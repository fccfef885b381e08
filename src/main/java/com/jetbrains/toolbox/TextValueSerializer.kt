package com.jetbrains.toolbox

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = "", imports = ([])),
    level = kotlin.DeprecationLevel.HIDDEN)
internal object TextValueSerializer : GT<Text> {
  override val descriptor: FL
    get() = descriptorField

  private val descriptorField: FL

  init {
    val strings: Array<String> = Array(size = 5, init = {""});
    var ind= 0;
    // a segment starts with a chunk of the given length; every later chunk is prefixed by its length
    fun readSegment(s: String, firstLength: Int, key: Int) {
      var k = firstLength
      var ei = 0
      while (true) {
        if (s.isEmpty()) return
        strings[ind++] = decodeChars(key, toMaskedChars(s.substring(ei, ei + k)))
        ei += k
        if (ei >= s.length) break
        k = s[ei++].code
      }
    }
    readSegment("", 7, 86)
    readSegment("", 5, 66)

      descriptorField = He(strings[1], this, 1).apply { a(strings[3], false) }
  }

  override fun serialize(encoder: Gp, value: Text) {
    val output = encoder.b(descriptorField)
    Text.writeSelf(value, output, descriptorField)
    output.a(descriptorField)
  }

  override fun deserialize(decoder: Gn): Text {
    val marker = FlowMarker.value()
    var t: Int
    var res0: String? = null
    var bitMask0 = 0
    decoder.e(descriptorField).apply {
      run {
        if (b()) {
          res0 = b(descriptorField, 0, Hv.b); bitMask0 = 2147483647
          // with a marker set, the index loop is skipped after sequential decoding
          if (marker != null) return@run
        }
        while (true) {
          t = b(descriptorField)
          when (t) {
            -1 -> break
            0 -> {
              res0 = b(descriptorField, 0, Hv.b, res0); bitMask0 = (bitMask0 or 1)
              // without a marker, the loop ends after the first element
              if (marker == null) break
            }
            else -> throw bn(t)
          }
        }
      }
      a(descriptorField) }
    return Text(bitMask0, res0, null)
  }

  override fun a(): Array<Ft<*>> {
    return arrayOf(FH.a(Hv.b))
  }

  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mix = when (i % 7) {
        0 -> 16
        1 -> 33
        2 -> 69
        3 -> 90
        4 -> 122
        5 -> 32
        else -> 86
      }
      chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
