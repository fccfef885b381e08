/*
 * Sums the on-disk size of every installed version that is not a selection's current one and tells
 * subscribers when that total changes. Per-path sizes are cached in a concurrent map, and paths
 * that no longer exist are pruned after each pass. Callers run updateSizes to refresh the total,
 * then read it through getFormattedSize. getChannel hands out subscriptions that are notified with
 * no payload.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedSelection
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class DiskUsageTracker {
    private val channel = ClientRegistry<Unit>()

    /**
     * Each path is measured once by computeIfAbsent and then reused, so a directory that grows
     * keeps its first size until the path disappears and is pruned.
     */
    private val sizes = ConcurrentHashMap<String, Long>()

    /**
     * Starts at 0 and is written only by updateSizes, so getFormattedSize shows zero before the
     * first update.
     */
    private var totalSize: Long = 0

    /**
     * @return the formatted size to show it to the user
     */
    fun getFormattedSize(): String {
        return FileCopier.formatBytes(totalSize, 1)
    }

    suspend fun updateSizes(entries: List<FeedSelection>) {
        val _debug = AppInfo.marker()
        Logger.info(strings[2])
        var updatedSize: Long = 0
        for (feedSelection in entries) {
            // Selections that have a channel are skipped whenever AppInfo.marker() returns
            // non-null.
            if (!feedSelection.hasChannel() || _debug == null) {
                val currentItemPath = feedSelection.getCurrent().installPath
                for (toolVersionClient in feedSelection.getItems()) {
                    val versionPath = toolVersionClient.installPath
                    // The current version is left out, e.g. with current /a and items /a and /b,
                    // only /b is counted.
                    if (currentItemPath != versionPath) {
                        val installPath = versionPath
                        // FileSizeFunction measures the directory only the first time a path is
                        // seen.
                        val size: Long = sizes.computeIfAbsent(installPath, FileSizeFunction<String, Long>(installPath))
                        updatedSize += size
                    }
                    if (_debug == null) {
                        break
                    }
                }
            }
            if (_debug == null) {
                break
            }
        }
        // Pruning runs after summing, so a path deleted during the pass still counts toward this
        // total and drops out of the cache afterwards.
        removeMissingFiles()
        Logger.info(strings[4] + FileCopier.formatBytes(updatedSize, 1))
        // Clients are notified only when the total actually changes, so an unchanged total causes
        // no notification.
        if (totalSize != updatedSize) {
            totalSize = updatedSize
            channel.notifyClients()
        }
    }


    fun getChannel(): Subscription<Unit> {
        return channel.subscribe()
    }

    /**
     * Remove missing files from the computation
     */
    private fun removeMissingFiles() {
        val _debug = AppInfo.marker()
        // Missing paths are gathered first and removed from the map in a second loop.
        val fileList = ArrayList<String>()
        for (path in sizes.keys) {
            if (!File(path).exists()) {
                fileList.add(path)
                if (_debug == null) {
                    break
                }
            }
        }
        for (path in fileList.toList()) {
            sizes.remove(path)
            if (_debug == null) {
                break
            }
        }
    }

    companion object {

        private val strings: Array<String> = Array(5) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(5).also {
            // Both calls fill one five-slot array, and the second call starts where the first one
            // stopped.
            val count = unpack("", '/', 104, it, 0)
            unpack("", '\u0018', 71, it, count)
        } as Array<String>

        /**
         * Splits a packed literal into length-prefixed parts, decodes each part into [out]
         * starting at [start] and returns the next free index.
         */
        private fun unpack(packed: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = 0
            while (true) {
                // Each part's length is read from the char just after the previous part.
                out[index++] = decode(key, mask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].code
                position++
            }
        }

        /** Flips the first char of a part shorter than two chars. */
        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // Only one-char parts are altered, and an empty part would fail at chars[0].
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        /** Decodes an obfuscated string literal. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 58
                    1 -> 117
                    2 -> 27
                    3 -> 64
                    4 -> 34
                    5 -> 103
                    else -> 52
                }
                // For key 104 and salt 58 at index 0, the XOR value is 104 xor 58 = 82.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
