/*
 * Holds the current lists of feed tools and extra applications, and tells listeners through
 * refreshSignal when they change. load seeds the tool list from a bundled classpath resource.
 * refresh fetches, through ToolLoader, from targets built from baseUrl plus any feeds added by
 * addFeeds, and replaces each list only when it differs. Both paths emit the signal after updating
 * state. getTools and getExtras return copies, so callers never hold the stored lists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger

class ToolRepository(
    private val certChainVerifier: CertChainVerifier,
    private val capabilityMap: CapabilityMap,
    private val baseUrl: String,
    jba: ServiceClient,
    progressManager: TaskRunner,
    private val settingsStore: SettingsStore,
) : AppConfig {
    /**
     * Carries no data, and each emission only tells observers of getRefreshSignal to reread the
     * lists.
     */
    private val refreshSignal = EventChannel<Unit>()

    private val loader = ToolLoader(certChainVerifier, capabilityMap, jba, settingsStore, progressManager)

    private var tools: List<FeedItem> = emptyList()

    private var extras: List<Application> = emptyList()

    /**
     * Filled by addFeeds and appended after the built targets on every refresh, with duplicates
     * kept.
     */
    private val extraRequests = mutableListOf<NamedTarget>()

    /** Adds feeds to those [refresh] loads. */
    fun addFeeds(feeds: List<NamedTarget>) {
        extraRequests.addAll(feeds)
    }

    override fun getTools(): List<FeedItem> = tools.toList()

    override fun getExtras(): List<Application> = extras.toList()

    suspend fun load() {
        Logger.debug(strings[4])

        val resource = strings[10]
        // The !! makes a missing resource fail with a NullPointerException before any parsing.
        val s = this.javaClass.getResourceAsStream(resource)!!
        val bytes = s.use { it.readAllBytes() }

        val data =
            try {
                val parser = ToolListParser(certChainVerifier, capabilityMap)
                parser.parse(resource, bytes)
            } catch (e: Throwable) {
                // A parse failure is logged and returns early, leaving tools unchanged and
                // emitting no signal.
                Logger.error(e, strings[7])
                return
            }

        // Only tools are seeded here, and extras keep their current value.
        this.tools = data.serialFlags
        EventEmitter.emit(refreshSignal)
    }

    override suspend fun refresh(visibleProgress: Boolean): Boolean {
        var changed = false
        Logger.debug(strings[11])
        val requests = buildRequests()

        val data = loader.load(requests + extraRequests, visibleProgress)
        val loadedTools = data.entries
        val loadedPlugins = data.reports

        // The case where both loaded lists are empty is reported through ErrorReporter before the
        // lists are compared.
        if (loadedTools.isEmpty() && loadedPlugins.isEmpty()) {
            Logger.warn(strings[21])
            ErrorReporter.fail(strings[3])
        }
        Logger.warn(strings[14] + loadedTools.size + strings[1] + loadedPlugins.size + strings[9])
        // Lists are compared by equality, so equal content keeps the existing list. true is
        // returned only if at least one list was replaced.
        if (loadedTools != this.tools) {
            this.tools = loadedTools
            changed = true
        }
        if (loadedPlugins != this.extras) {
            this.extras = loadedPlugins
            changed = true
        }

        if (changed) {
            EventEmitter.emit(refreshSignal)
        }
        return changed
    }

    override fun getRefreshSignal(): EventStream<Unit> = refreshSignal.asStream()

    private fun buildRequests(): List<NamedTarget?> {
        // The base target wraps baseUrl between a prefix and a suffix. The optional target exists
        // only for a Mac bundle, and listOfNotNull drops it otherwise, giving three or four
        // targets in a fixed order.
        val baseEndpoint = NamedTarget(strings[15] + this.baseUrl + strings[18])
        val fixedEndpoint = NamedTarget(strings[0])
        val optionalEndpoint =
            if (AppSettings.isMacBundle()) NamedTarget(strings[19]) else null

        return listOfNotNull(baseEndpoint, fixedEndpoint, optionalEndpoint, NamedTarget(strings[5]))
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = Array(22) { "" }

        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(22).also { table ->
            val count = unpackStrings(table, 0, "", 69, 57)
            // The count returned by the first call is the index where the second call starts
            // writing, so the two packed runs fill the table back to back.
            unpackStrings(table, count, "", 12, 105)
        } as Array<String>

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
                val pos = offset % 7
                // Seven position keys are cycled by offset mod 7 and XORed with the per-call char.
                // For example, offset 8 gives pos 1 and key 8.
                val xorKey = when (pos) {
                    0 -> 10
                    1 -> 8
                    2 -> 29
                    3 -> 105
                    4 -> 101
                    5 -> 113
                    else -> 66
                }
                bytes[offset] = (bytes[offset].toInt() xor (char xor xorKey)).toChar()
            }
            return String(bytes).intern()
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // One-character segments also get an XOR with 66, matching the last position key.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 66).toChar()
            }
            return chars
        }
    }
}
