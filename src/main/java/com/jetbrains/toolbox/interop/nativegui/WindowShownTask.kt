/*
 * Handles the window-shown event: windowShownTask logs an entry of a three-slot string table, asks
 * the installer for an update tagged WINDOW_SHOWN, then sends a performance event, in that order.
 * TrayMenuHelper wraps it as a suspend function taking Unit. The private helpers rebuild such a
 * table from one string of length-prefixed, XOR-masked chunks.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationEvent
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.StatisticsReporter
import org.tinylog.kotlin.Logger

// Encoded string table, decoded once when the file is loaded.
private val encodedStrings: Array<String?> = Array(3) { "" }
private fun decodeEncodedStrings(): Array<String?> = run {
    val table = arrayOfNulls<String>(3)
    var index = 0
    val encoded = ""
    val length = encoded.length
    // The first chunk is 10 characters long. Each later length is the code of the character right
    // after the previous chunk, and the pre-increment at the top of the loop steps over that
    // character.
    var chunk = '\n'.code
    var position = -1
    while (true) {
        position++
        table[index++] = decodeChunk(45, prepareChunk(encoded.substring(position, position + chunk)))
        position += chunk
        if (position >= length) {
            break
        }
        chunk = encoded[position].code
    }
    table
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only a one-character chunk gets this extra XOR with 0x29, before the positional mask is
    // applied.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x29).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // The mask repeats every 7 positions, and positions 0, 6 and 7 all use 41. With key 45,
        // each of those positions is XORed with 45 xor 41 = 4.
        val mask = when (position % 7) {
            0 -> 41
            1 -> 18
            2 -> 87
            3 -> 21
            4 -> 13
            5 -> 46
            else -> 41
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/** The window was opened from the tray: the tool list is refreshed and the statistics told. */
internal class TrayMenuHelper(private val installer: ItemInstaller, private val reporter: StatisticsReporter) : suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) = windowShownTask(installer, reporter)
}

internal suspend fun windowShownTask(installer: ItemInstaller, reporter: StatisticsReporter) {
    Logger.info(encodedStrings[1])
    installer.requestUpdate(ApplicationEvent.WINDOW_SHOWN)
    reporter.sendPerformanceEvent()
}
