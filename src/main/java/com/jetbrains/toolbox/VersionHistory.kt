/*
 * Keeps a persisted log of install, update, rollback and downgrade actions for one tool and
 * replays it into a list of builds with the current build first. The companion reads the log from
 * a JSON file, replacing an unreadable file with an empty log, and the log is written back after
 * each recorded action. Callers use the build list to choose, sort or step back between feed
 * items, and selectItem records an Install when nothing in the list matches, which resets the log.
 * A replay failure discards the whole log instead of keeping a partial state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ActionType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.History
import com.jetbrains.toolbox.HistoryEntry
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

open class VersionHistory constructor(
    private val historyFile: File,
    private var history: History
) {

    /**
     * Builds are held newest first: index 0 is the current build and later indices are earlier
     * ones.
     */
    private val entries: MutableList<Build> = mutableListOf()

    /**
     * Replays the loaded log. Entries with invalid builds are logged and skipped, and the first
     * entry that fails to apply clears both the list and the log and stops the replay.
     */
    init {
        for(entry in history.entries) {
            if (entry.build.isValid) {
                try {
                    applyEntry(entry)
                    continue
                } catch (rollbackError: Throwable) {
                    Logger.debug(rollbackError.message)
                    entries.clear()
                    this.history = History()
                    break
                }
            }

            Logger.debug(strings[14])
        }
    }

    fun record(
        item: ToolboxContext,
        action: ActionType,
        timestamp: Instant = Instant.now()
    ) {
        // An Install starts a new log, so only actions after the latest install are kept.
        if(action == ActionType.Install) {
            // clear the history
            this.history = History()
            entries.clear()
        }

        val entry = HistoryEntry(action, item.item, JsonUtils.formatInstant(timestamp))
        try {
            applyEntry(entry)

            history.entries.add(entry)

            writeHistory(historyFile, history)

        } catch (e: Throwable) {
            // A failure to apply or write discards the log in memory and tries to overwrite the
            // file with an empty one; if that second write also fails, it is only logged.
            Logger.debug(e, strings[13])

            // THIS FILE IS NO LONGER VALID, START OVER
            entries.clear()
            this.history = History()
            try {
                // WRITE IT TO DISK
                writeHistory(historyFile, history)
            } catch(writeError: Throwable) {
                Logger.error(writeError, strings[1] + historyFile)
            }
        }
    }

    private fun applyEntry(entry: HistoryEntry) {
        when (entry.action) {
            ActionType.Install,
            ActionType.Update ->
                entries.add(0, entry.build)

            ActionType.Rollback,
            ActionType.Downgrade -> {
                // Stepping back needs a current build and one before it, e.g. [B2, B1] becomes
                // [B1]. With fewer entries, the exception makes init or record reset the log, and
                // a mismatch between the new top and the entry's build is only logged.
                if (entries.size < 2) {
                    throw Exception(strings[17] + historyFile)
                }

                entries.removeAt(0)
                if (entries.first() != entry.build) {
                    Logger.debug(strings[11] + entries.first() + strings[5] + entry.build)
                }
            }
            else -> {
                return
            }
        }
    }

    fun findFeedItem(feedItemsFromDisk: List<ToolboxContext>): ToolboxContext? {
        // With fewer than two feed items there is nothing to switch to.
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        val previousBuild = findOtherBuild(feedItemsFromDisk[0].version)
        previousBuild ?: return null

        return feedItemsFromDisk.firstOrNull { feedItem ->
            feedItem.version == previousBuild.version
        }
    }

    fun findOtherBuild(currentBuild: String): Build? {
        // A build with no release date counts as released, while builds dated in the future are
        // skipped.
        return entries.firstOrNull { entry ->
            entry.version != currentBuild && entry.releaseDate?.isAfter(Instant.now()) != true
        }
    }

    fun sortByHistory(feedItemsFromDisk: List<ToolboxContext>): List<ToolboxContext> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }

        val unsorted = feedItemsFromDisk.toMutableList()
        val sorted = mutableListOf<ToolboxContext>()

        // Feed items are grouped in history order, newest first, and items matching no history
        // build keep their original order at the end. For example, history [2.0, 1.0] and feed
        // [1.0, 3.0, 2.0] give [2.0, 1.0, 3.0].
        for (entry in entries) {
            val matches = unsorted.filter { item -> item.version == entry.version }

            sorted.addAll(matches)

            unsorted.removeAll(matches)

            Logger.debug(strings[19] + entry.name + ' ' + entry.version + strings[18])
        }

        sorted.addAll(unsorted)

        return sorted
    }

    open fun selectItem(feedItemsFromDisk: List<ToolboxContext>): ToolboxContext {
        // the current build should be at the top of the list
        if (entries.isNotEmpty()) {
            for (entry in entries) {
                for (feed in feedItemsFromDisk) {
                    if (feed.version == entry.version) {
                        return feed
                    }
                }
            }

            Logger.debug(strings[12])
        }

        // An empty feed list makes first() throw NoSuchElementException.
        val selected = feedItemsFromDisk.first()

        // THIS IS THE FIRST ENTRY IN THE HISTORY, RECORD IT AS AN INSTALL
        record(selected, ActionType.Install)

        return selected
    }

    companion object HistoryStore {
        private val strings: Array<String> = Array(20) { "" }

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>(20)
            decodeSegment("", '\u0017'.code, 57, decoded)
            decodeSegment("", '\u0019'.code, 12, decoded)
            return decoded.toTypedArray()
        }

        private fun readHistory(path: File): History {
            try {
                // A missing or unparsable file falls through to creating and saving an empty log.
                return JsonUtils.json.decodeFromString(History.serializer(), path.readText())
            } catch (e: Throwable) {}

            val history = History()

            writeHistory(path, history)

            return history
        }

        private fun writeHistory(path: File, history: History) {
            path.writeText(JsonUtils.json.encodeToString(History.serializer(), history))
        }

        /**
         * Creates a new VersionHistory that saves the history file to the supplied path.
         */
        fun load(path: File): VersionHistory {
            return VersionHistory(path, readHistory(path))
        }

        // Each block holds strings prefixed by their length as a char; the first length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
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
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 20
                    1 -> 87
                    2 -> 18
                    3 -> 11
                    4 -> 1
                    5 -> 116
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
