/*
 * Each call asks the backend's loaded library for a new secret schema with two string attributes,
 * named by the backend's service and account keys. The mask and decode helpers XOR characters,
 * with decode using a seven-entry repeating key.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

private val schemaName = ""

internal class SecretSchemaProvider(private val backend: SecretServiceBackend) : () -> Pointer {
  override fun invoke(): Pointer {
    // Throws if the backend has no loaded library, so it must be loaded before this provider is
    // invoked.
    val lib = backend.library!!
    // flags 2 = don't match the schema name; attribute type 0 = string
   return lib.secret_schema_new(schemaName,
      2,
      backend.serviceKey, 0,
      backend.accountKey, 0,
      null)
  }
}

private fun mask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x6b).toChar()
  }
  return chars
}

/**
 * Each character is XORed with seed xor key, with the key chosen by index % 7.
 */
private fun decode(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 112
      1 -> 71
      2 -> 22
      3 -> 67
      4 -> 96
      5 -> 55
      else -> 107
    }
    chars[index] = (chars[index].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}
