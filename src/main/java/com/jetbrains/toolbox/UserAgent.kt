/*
 * Builds a platform label and a user-agent string from PlatformInfo flags, taking text from an
 * eight-entry string table by index. On Linux the agent adds FileUtils.runtimeInfo; on macOS and
 * Windows it adds a system property; elsewhere it is the label alone.
 */
@file:JvmName("UserAgent")

package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

private val strings: Array<String> = Array(8) { "" }

/**
 * Flags are checked in the order Linux, macOS, Windows, so the first true flag picks the label and
 * index 4 is the fallback.
 */
val platformName = if (PlatformInfo.isLinux) strings[7] else if (PlatformInfo.isMacOs) strings[6] else if (PlatformInfo.isWindows) strings[3] else strings[4]

val userAgent: String =
    if (PlatformInfo.isLinux) {
        // The key is asserted non-null, so a null key throws when this property is initialized.
        val runtimeInfo = FileUtils.runtimeInfo
        "$platformName/${runtimeInfo.key!!.lowercase(Locale.getDefault())} ${runtimeInfo.value}".trim()
    } else if (PlatformInfo.isMacOs || PlatformInfo.isWindows)
        "$platformName ${System.getProperty(strings[2])}"
    else
        platformName

val initialized: AtomicBoolean = AtomicBoolean(false)

/** Decodes the string table from its two encoded blobs. */
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(8)
    val next = decodeBlob("", 40, 42, decoded, 0)
    decodeBlob("", 8, 2, decoded, next)
    return decoded as Array<String>
}

/** Each chunk of a blob is preceded by a character holding its length. */
private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstLength
    var position = -1
    while (true) {
        // The first chunk starts at 0. After a chunk, position rests on the next length character,
        // and this step skips it: with firstLength 3, the chunk is 0..3, its length is read at 3,
        // and the next chunk starts at 4.
        position++
        target[count++] = decodeChunk(key, prepareChunk(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= blob.length) return count
        chunkLength = blob[position].code
    }
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // A one-character chunk gets an extra XOR with 0x72 before decodeChunk runs.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x72).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every seven characters, so index 7 uses the same mask as index 0.
        val mask = when (index % 7) {
            0 -> 93
            1 -> 44
            2 -> 73
            3 -> 36
            4 -> 105
            5 -> 19
            else -> 114
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}
