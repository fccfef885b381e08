/*
 * Limits message length for notifiers. A message longer than 255 characters is cut to its first
 * 252 and given a suffix from the decoded table, and shorter ones pass through unchanged. The
 * table is decoded once when the class loads, using key 93.
 */
package com.jetbrains.toolbox

class MessageTruncator {
 companion object {
  @JvmStatic
  private val strings: Array<String>
  init {
   // Strings are kept encoded in the class and decoded once when it is loaded
   val decoded = Array<String>(3) { "" }
   var index = 0
   val data = ""
   val length = data.length
   var chunk = 3
   var offset = -1
   while (true) {
    if (data.isEmpty()) break
    offset++
    decoded[index++] = decode(93, prepare(data.substring(offset, offset + chunk)))
    offset += chunk
    if (offset >= length) {
     break
    }
    chunk = data[offset].code
   }
   strings = decoded
  }

  private fun prepare(part: String): CharArray {
   val chars = part.toCharArray()
   if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x4d).toChar()
   }
   return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
   for (i in chars.indices) {
    val mask = when (i % 7) {
     0 -> 26
     1 -> 81
     2 -> 112
     3 -> 70
     4 -> 111
     5 -> 26
     else -> 77
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
  }
 }

 fun truncate(message: String): String {
  // A message of exactly 255 characters is returned as it is.
  return if (message.length > 255) {
   // For example, a 300-character message keeps indices 0 to 251 before the suffix is added.
   message.substring(0, 252) + strings[0]
  } else {
   message
  }
 }
}
