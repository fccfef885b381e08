/*
 * Builds `versionString` once, when the object is first used. It decodes two parts from a string
 * of length-prefixed chunks. It then joins the first part, the system property named by the second
 * part, and a closing parenthesis.
 */
package com.jetbrains.toolbox

internal object SystemInfo {
  val versionString: String = buildVersionString()

  // Decodes the length-prefixed chunks and joins the result with a system property.
  private fun buildVersionString(): String {
    val parts = Array(2) { "" }
    var count = 0
    val source = ""
    val length = source.length
    var chunkLength = 19
    var position = -1
    while (true) {
      position++
      if (source.isEmpty()) break
      parts[count++] = decodeString(51, xorChars(source.substring(position, position + chunkLength)))
      position += chunkLength
      if (position >= length) break
      chunkLength = source[position].code
    }
    // If the property is not set, `System.getProperty` returns null and `StringBuilder` appends
    // the text "null".
    return StringBuilder().append(parts[0]).append(System.getProperty(parts[1])).append(')').toString()
  }

  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks get this extra XOR before the per-position decode.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask depends on index modulo 7, and each character is XORed with key XOR mask.
      val mask = when (index % 7) {
        0 -> 80
        1 -> 56
        2 -> 77
        3 -> 119
        4 -> 12
        5 -> 17
        else -> 86
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
