package com.jetbrains.toolbox

import c.b.Ft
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
internal object ValueSerializer : GT<Value> {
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
    readSegment("", 7, 48)
    readSegment("", 13, 118)

      descriptorField = He(strings[3], this, 1).apply { a(strings[2], false) }
  }

  override fun serialize(encoder: Gp, value: Value) {
    val output = encoder.b(descriptorField)
    Value.writeSelf(value, output, descriptorField)
    output.a(descriptorField)
  }

  override fun deserialize(decoder: Gn): Value {
    val marker = FlowMarker.value()
    var t: Int
    var res0: String? = null
    var bitMask0 = 0
    decoder.e(descriptorField).apply {
      run {
        if (b()) {
          res0 = i(descriptorField, 0); bitMask0 = 2147483647
          // with a marker set, the index loop is skipped after sequential decoding
          if (marker != null) return@run
        }
        while (true) {
          t = b(descriptorField)
          when (t) {
            -1 -> break
            0 -> {
              res0 = i(descriptorField, 0); bitMask0 = (bitMask0 or 1)
              // without a marker, the loop ends after the first element
              if (marker == null) break
            }
            else -> throw bn(t)
          }
        }
      }
      a(descriptorField) }
    return Value(bitMask0, res0, null)
  }

  override fun a(): Array<Ft<*>> {
    return arrayOf(Hv.b)
  }

  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x61).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mix = when (i % 7) {
        0 -> 39
        1 -> 7
        2 -> 23
        3 -> 92
        4 -> 107
        5 -> 10
        else -> 97
      }
      chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
  }
}
