/*
 * Keeps the model's installations that match one product code and rescans the Windows current-user
 * registry for tool executables whenever that set changes or a refresh is requested. updateModel
 * and refresh only queue work; each queued task runs scanRegistryEntries under one lock and then
 * publishes the result through publishEntries. Each scanned executable becomes a ToolItem
 * timestamped with the newest modification time of itself and its sibling files. That item is
 * linked to the installation matching its version and to every stored installation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.EntryState
import com.jetbrains.toolbox.model.Version
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class RegistryEntryUpdater(private val context: AppContext) : AbstractStateHolder() {

    private val lock = ReentrantLock()
    /**
     * Last filtered list from updateModel; the background scan reads it without taking the lock.
     */
    private val entries = AtomicReference(listOf<ToolInstallation>())

    override fun updateModel(model: ItemModel) {
        // Uses each item's current installation and keeps only those whose product code equals
        // SOURCE_KEY.
        val assets = model.items.map { it.getCurrent() }.filter { it.item.productCode() == SOURCE_KEY }

        // List equality means an unchanged model causes no rescan.
        if (assets != entries.get()) {
            entries.set(assets)
            dispatchEvent(Event.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun refresh() {
        // Always rescans, even if nothing changed.
        dispatchEvent(Event.FORCED_UPDATE)
    }

    private fun dispatchEvent(event: Event) {
        AppScope.runAsync {
            // Serialises concurrent scans so published lists and their events arrive in the same
            // order.
            lock.withLock {
                publishEntries(scanRegistryEntries(), event)
            }
        }
    }

    private fun scanRegistryEntries(): List<ToolItem> {
        val result = mutableListOf<ToolItem>()

        // Off Windows an empty list is still published.
        if (!PlatformInfo.isWindows()) return result

        val channel = context.installations()
        val cutoffEntry = Version(CUTOFF_VERSION)
        val root = ROOT_KEY
        val hive = RegistryHive.RegistryHive_HKCU

        // Each subkey name under the root is treated as a version string.
        val versions = WindowsRegistry.listSubKeys(hive, root)
        versions.forEach { version ->
            val channelItem = channel.findUniqueById("$ID_PREFIX$version")

            // Zero or several installations with the derived id both give null, and that version
            // is skipped.
            if (channelItem == null) {
                Logger.info("${STRINGS[23]}$version${STRINGS[15]}")

                return@forEach
            }

            // True when the version is at or above the cutoff; this picks both the key suffix and
            // how the value is trimmed.
            val versionCutoff = cutoffEntry.compareTo(Version(version)) <= 0
            val key = if (versionCutoff) {
                "$root\\$version$KEY_SUFFIX_AFTER_CUTOFF"
            } else {
                "$root\\$version$KEY_SUFFIX_BEFORE_CUTOFF"
            }
            val keys = WindowsRegistry.listValueNames(hive, key)

            keys.forEach keys@{ keyName ->
                val initialValue = WindowsRegistry.readRegistryValue(hive, key, keyName)
                val toolIndex = if (versionCutoff) {
                    initialValue.indexOf("")
                } else {
                    initialValue.indexOf(VALUE_MARKER)
                }

                // Text before the marker is dropped only when the marker is found past the start;
                // index 0 or -1 keeps the whole value.
                val trimmedValue = if (toolIndex > 0) {
                    initialValue.drop(toolIndex)
                } else {
                    initialValue
                }
                // Case-insensitive prefix check; other values are logged and skipped.
                if (!trimmedValue.startsWith(BINARY_PATTERN, true)) {
                    Logger.info("${STRINGS[31]}$keyName${STRINGS[10]}$key${STRINGS[3]}")
                    return@keys
                }

                val normalizedValue = FileUtils.normalizeSlashes(trimmedValue)
                if (trimmedValue != normalizedValue) {
                    Logger.info("${STRINGS[16]}$trimmedValue${STRINGS[11]}$normalizedValue")
                }

                val exe = File(normalizedValue)
                if (!exe.isAbsolute) {
                    Logger.info("${STRINGS[27]}$normalizedValue${STRINGS[20]}$keyName${STRINGS[19]}$key${STRINGS[5]}")
                    return@keys
                }

                if (!exe.exists()) {
                    Logger.info("${STRINGS[24]}$normalizedValue${STRINGS[28]}$keyName${STRINGS[19]}$key${STRINGS[18]}")
                    return@keys
                }

                // Starts from the executable's own time and is raised by any newer sibling. For
                // example, exe 1000 and a sibling at 1500 give 1500. A missing sibling reports 0,
                // so it never raises the value.
                var lastModified = exe.lastModified()

                var queue = listOf(STRINGS[2], STRINGS[14], STRINGS[17])

                for (extension in queue) {
                    // Siblings share the executable's base name and sit in its canonical parent
                    // directory.
                    val path = exe.canonicalFile.parent + File.separator + exe.nameWithoutExtension + extension
                    val eta = File(path).lastModified()
                    if (eta > lastModified) {
                        lastModified = eta
                    }
                }

                Logger.debug("${STRINGS[21]}${exe.absolutePath}${STRINGS[30]}${TimestampFormat.instance.format(Instant.ofEpochMilli(lastModified))}")

                val entry = ToolItem(
                    id = exe.nameWithoutExtension,
                    name = exe.absolutePath,
                    path = exe.absolutePath,
                    timestamp = Instant.ofEpochMilli(lastModified)
                )

                // First links the version's installation, then every stored installation as read
                // at scan time.
                entry.addItem(EntryState.fromInstallation(channelItem, ""))
                entries.get().forEach { asset ->
                    entry.addItem(EntryState.fromInstallation(asset, ""))
                }

                result.add(entry)
            }
        }

        return result
    }

    private fun publishEntries(items: List<ToolItem>, event: Event) {
        // Items are set before the event is sent, so a receiver handling the event reads the new
        // list.
        currentItems.set(items)
        eventsChannel.send(event)
    }

    private fun List<ToolInstallation>.findUniqueById(id: String): ToolInstallation? = singleOrNull { it.item.id == id }

    companion object {

        /**
         * Fixed table of 33 entries backing the constants below and the log message fragments.
         */
        private val STRINGS: Array<String> = Array(33) { "" }

        private val ROOT_KEY = STRINGS[25]
        private val BINARY_PATTERN = STRINGS[13]
        private val VALUE_MARKER = STRINGS[7]
        private val KEY_SUFFIX_BEFORE_CUTOFF = STRINGS[4]
        private val KEY_SUFFIX_AFTER_CUTOFF = STRINGS[0]
        private val CUTOFF_VERSION = STRINGS[12]
        private val SOURCE_KEY = STRINGS[1]
        private val ID_PREFIX = STRINGS[26]

        // Builds the string table from two length-prefixed encoded blocks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(33)
            var count = 0
            // The second block continues filling the table at the index where the first stopped.
            count = decodeBlock("", '6'.code, 98, table, count)
            decodeBlock("", 0x1c, 37, table, count)
            return table as Array<String>
        }

        /**
         * pos starts at -1 so the first chunk begins at 0. After each chunk, the character at pos
         * holds the next chunk's length, and pos++ steps past it. Returns the next free table
         * index.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var pos = -1
            var chunkLength = firstLength
            while (true) {
                pos++
                table[count++] = xorChunk(key, prepareChunk(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) return count
                chunkLength = data[pos].code
            }
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra xor with 0x1c before the common step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun xorChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Mask repeats every seven characters and is combined with the block key by xor.
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 125
                    2 -> 2
                    3 -> 105
                    4 -> 2
                    5 -> 73
                    else -> 28
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
