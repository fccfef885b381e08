/*
 * Supplies a VersionHistory for each install directory and caches it in a concurrent map keyed by
 * that directory, so repeated lookups share one instance. Detected installs skip the cache and get
 * a fresh, empty history on every call. Removing a history deletes a file inside the directory,
 * and the cache entry is evicted only when that delete succeeds; a failed delete leaves the cached
 * instance in use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.History
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class HistoryProvider : Environment {
    private val cache = ConcurrentHashMap<File, VersionHistory>()

    override fun getHistory(channel: ToolInstallState): VersionHistory {
        if (channel.isDetected) {
            return VersionHistory(channel.file, History())
        }

        // EITHER RETURN THE EXISTING HISTORY FROM THE CACHE, OR ADD A NEW HISTORY TO THE CACHE
        val store = channel.file

        // computeIfAbsent builds the history at most once per directory, even under concurrent
        // calls, and later calls return that same instance.
        return cache.computeIfAbsent(store, FileLocatorFunction(store))
    }

    override fun removeHistory(channel: ToolInstallState) {
        val store = channel.file
        val historyFile = File(store, strings[0])
        if (!historyFile.delete()) {
            Logger.debug(strings[1] + store)
        } else {
            // Evicting only after a successful delete makes the next getHistory call for this
            // directory build a new history.
            cache.remove(store)
        }
    }

    companion object {
        private val strings: Array<String> = Array(5) { "" }

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>(5)
            decodeSegment("", '\r'.code, 36, decoded)
            decodeSegment("", '2'.code, 5, decoded)
            return decoded.toTypedArray()
        }

        // Each block holds strings prefixed by their length as a char; the first length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            // Chunks are length-prefixed. For example, firstLength 3 on a six-char input takes
            // chars 0..2, reads the char at 3 as the next length 2, takes chars 4..5, and stops at
            // 6.
            while (true) {
                out.add(decodeString(key, data.substring(start, start + length)))
                start += length
                if (start >= data.length) {
                    return
                }
                length = data[start].code
                start++
            }
        }

        private fun decodeString(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven chars and is combined with the key, so index 9 uses
                // the same mask as index 2.
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 39
                    2 -> 89
                    3 -> 8
                    4 -> 51
                    5 -> 75
                    else -> 108
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
