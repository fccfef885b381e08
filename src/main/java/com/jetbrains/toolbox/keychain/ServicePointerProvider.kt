/*
 * Each call returns a fresh native string pointer built from a fixed private value, and the caller
 * must close that memory. The helpers XOR characters: mask changes only one-character strings, and
 * decode applies a seven-entry repeating key.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

private val value = ""

internal object ServicePointerProvider : () -> CloseableMemory {
  override fun invoke(): CloseableMemory {
    return stringPointer(value)
  }
}

/**
 * Only a one-character string is changed, by XOR with 0xc; an empty string makes the index access
 * throw.
 */
private fun mask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0xc).toChar()
  }
  return chars
}

/**
 * Each character is XORed with seed xor key, with the key cycling by index % 7; for example, index
 * 9 uses key 115.
 */
private fun decode(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 65
      1 -> 84
      2 -> 115
      3 -> 30
      4 -> 58
      5 -> 90
      else -> 12
    }
    chars[index] = (chars[index].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}
