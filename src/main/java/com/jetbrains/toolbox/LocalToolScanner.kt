/*
 * Scans a fixed folder under the Windows local application data directory and builds a
 * ToolDescriptor for each child entry that holds a readable JSON info file. getTools delegates to
 * loadTools, which lists the folder, reads each entry's info file and collects the results in
 * listing order. Entries lacking the file, or failing while being read or parsed, are logged and
 * skipped. Paths, JSON keys and log prefixes are looked up by index in the strings table.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger

object LocalToolScanner {
    private val strings: Array<String> = Array(16) { "" }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> = arrayOfNulls<String>(16).also { table ->
        val count = unpackStrings(table, 0, "", 43, 113)
        unpackStrings(table, count, "", 9, 27)
    } as Array<String>

    @JvmStatic
    fun getTools(): List<ToolDescriptor> {
        return loadTools()
    }

    private fun loadTools(): List<ToolDescriptor> {
        // Two nested names under LocalAppData give the folder whose direct children are scanned.
        val parentDir = FileCopier.resolveFile(File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)), strings[7])
        val scanDir = FileCopier.resolveFile(parentDir, strings[6])
        Logger.info(strings[8] + scanDir)

        val results = mutableListOf<ToolDescriptor>()
        val files = scanDir.listFiles()
        // listFiles returns null when the folder is missing, not a directory or unreadable, so the
        // scan yields an empty list instead of failing.
        if (files == null) {
            Logger.info(strings[15] + scanDir)
            return emptyList()
        }

        for (entry in files) {
            val infoFile = FileCopier.resolveFile(entry, strings[3])
            if (!infoFile.exists()) {
                Logger.info(strings[1] + infoFile)
                continue
            }

            // Any Throwable raised while reading or parsing drops only this entry, so one bad
            // folder does not stop the scan.
            try {
                val infoBytes = infoFile.readBytes()
                val json = FileCopier.parseJson(infoBytes, infoFile.path)

                val majorVersion = JsonUtils.getInt(json.get(strings[13]))
                val minorVersion = JsonUtils.getInt(json.get(strings[5]))

                // Name, hive and wave sit in a nested object, while the two version numbers are
                // read from the top level.
                val content = JsonUtils.getObject(json.get(strings[12]))
                val name = JsonUtils.getString(content.get(strings[14]))
                val hive = JsonUtils.getString(content.get(strings[9]))
                val wave = JsonUtils.getInt(content.get(strings[4]))

                val toolDescriptor = ToolDescriptor(
                    path = entry,
                    majorVersion = majorVersion,
                    minorVersion = minorVersion,
                    name = name,
                    hive = hive,
                    wave = wave
                )
                Logger.info(strings[0] + toolDescriptor)
                results.add(toolDescriptor)
            } catch (e: Throwable) {
                Logger.warn(e, strings[2] + entry)
            }
        }
        return results
    }

    // Splits data into length-prefixed segments and decodes each into table, starting at index start
    private fun unpackStrings(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[index++] = decodeString(key, toXorChars(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return index
            }
            length = data[offset].code
            offset++
        }
    }

    private fun decodeString(char: Int, bytes: CharArray): String {
        for (offset in bytes.indices) {
            // The key cycles through seven values by position and is XORed with the per-call char.
            // For example, offset 9 gives pos 2 and key 22.
            val pos = offset % 7
            val xorKey = when (pos) {
                0 -> 111
                1 -> 50
                2 -> 22
                3 -> 102
                4 -> 79
                5 -> 126
                else -> 60
            }
            bytes[offset] = (bytes[offset].toInt() xor (char xor xorKey)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(bytes).intern()
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character segment gets an extra XOR with 60, the same value as the seventh
        // position key.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 60).toChar()
        }
        return chars
    }
}
