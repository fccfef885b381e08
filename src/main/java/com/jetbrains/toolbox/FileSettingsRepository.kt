/*
 * Stores ApplicationInfo settings as JSON in a file inside each ToolInstallState's directory, and
 * publishes the state on a channel whenever a save changes that file. loadSettings reads and
 * decodes the file; it returns a default ApplicationInfo when no file exists and null when reading
 * or decoding throws. saveSettings refuses null settings and detected installs, then encodes the
 * settings as pretty JSON and compares the result with the current file text. It writes and sends
 * the state only when the two differ. Log messages and the settings file name come from an
 * xor-decoded string table in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import org.tinylog.kotlin.Logger

class FileSettingsRepository : SettingsRepository() {

    /**
     * Written to only by saveSettings, after a write that changed the file; subscribers reach it
     * through channels.
     */
    private val channelStore = EventChannel<ToolInstallState>()

    /**
     * Each read of this property calls asFlow again rather than caching a flow.
     */
    val channels: EventFlow<ToolInstallState>
        get() = channelStore.asFlow()

    /**
     * A missing file yields a fresh ApplicationInfo, while any failure yields null, so callers can
     * tell "never saved" apart from "could not be read".
     */
    override fun loadSettings(channel: ToolInstallState): ApplicationInfo? {
        return try {
            val file = getSettingsFile(channel)
            if (file.exists()) {
                ToolboxSettings.json.decodeFromString(ApplicationInfo.serializer(), file.readText())
            } else {
                ApplicationInfo()
            }
        } catch (e: Throwable) {
            Logger.warn("${strings[1]}${strings[8]}${e.message}")
            null
        }

    }

    override suspend fun saveSettings(item: ToolInstallState, settings: ApplicationInfo?) {
        if (settings == null) {
            Logger.error(strings[3])
            return
        }

        // Installs whose isDetected is true are never written; the call only logs an error.
        if (item.isDetected) {
            Logger.error(strings[4])
            return
        }

        val file = getSettingsFile(item)
        // With no file present, table entry strings[10] is used as the previous content for both
        // the comparison and the change log.
        val current = if (file.exists()) {
            file.readText()
        } else {
            strings[10]
        }

        // Saving uses prettyJson while loading uses json, and the comparison is on raw text, so a
        // file that differs only in formatting still counts as changed and is rewritten.
        val update = ToolboxSettings.prettyJson.encodeToString(ApplicationInfo.serializer(), settings)

        // Only write and notify when the stored content actually changes.
        if (current != update) {
            try {
                file.writeText(update)
                Logger.info("${strings[2]}${file.canonicalPath}")
                Logger.info("${strings[12]}$current${strings[11]}$update${strings[9]}")
                // The state is sent only after writeText returns; an exception from the write or
                // the send is caught and logged, so no exception reaches the caller.
                channelStore.send(item)
            } catch (e: Throwable) {
                Logger.error(e, strings[0])
            }
        }
    }

    /**
     * The settings file sits directly inside item.file under a fixed name taken from the table.
     */
    private fun getSettingsFile(item: ToolInstallState): File {
        return File(item.file, strings[5])
    }


    companion object {
        private val strings: Array<String> = Array(13) { "" }

        // Decodes the string table from two length-prefixed blobs, each with its own key.
        private fun decodeStrings(): Array<String> {
            val table = Array(13) { "" }
            var count = 0
            var blob = ""
            // Each chunk after the first is preceded by one char whose code is that chunk's
            // length: the first chunk is substring(0, 27), then the char at position 27 gives the
            // next length, and its chunk starts at 28.
            var chunkLength = 27
            var key = 59
            var secondBlob = false
            var position = -1
            while (true) {
                position++
                table[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                // After the first blob ends, the walk restarts on a second blob with first length
                // 19 and key 25, and stops when that blob ends.
                blob = ""
                chunkLength = 19
                key = 25
                secondBlob = true
                position = -1
            }
            return table
        }

        /**
         * Only one-char chunks get the extra xor with 0x35; longer chunks pass through unchanged.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles with period seven, so index 8 uses salt 120; with key 59 that
                // char is xored with 59 xor 120 = 67.
                val salt = when (index % 7) {
                    0 -> 81
                    1 -> 120
                    2 -> 124
                    3 -> 65
                    4 -> 67
                    5 -> 16
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
