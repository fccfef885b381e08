/*
 * Each call returns a fresh native string pointer built from a fixed private value. The pointer is
 * closeable memory, so the caller owns it and must close it. The private mask and decode helpers
 * are character transforms: mask changes only a one-character string, and decode XORs every
 * character with a repeating seven-entry key.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private val value = ""

internal object AccountPointerProvider : () -> CloseableMemory {
  override fun invoke(): CloseableMemory {
    return stringPointer(value)
  }
}

/**
 * Only a one-character string is changed, by XOR with 2. Longer strings come back unchanged, and
 * an empty string makes the index access throw.
 */
private fun mask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 2).toChar()
  }
  return chars
}

/**
 * Each character is XORed with seed xor key, with the key cycling by index % 7; for example, index
 * 8 gives key 126, and with seed 99 the character is XORed with 29.
 */
private fun decode(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 20
      1 -> 126
      2 -> 20
      3 -> 20
      4 -> 66
      5 -> 17
      else -> 2
    }
    chars[index] = (chars[index].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}
