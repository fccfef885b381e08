/*
 * Handles one incoming link. It parses the link as a URI and reads query parameters for a remote
 * repository and a project. It then resolves a local installation through the installer. Finally
 * it opens a known project by name, the link itself, or both, through that installation's
 * launcher. Each failure from URI parsing onward goes to the installer's error notifier, and
 * launch outcomes are recorded in usage statistics with a success flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.RepositoryUrl
import java.net.URI
import org.tinylog.kotlin.Logger

internal class ProjectLinkHandler(
    private val installer: ItemInstaller,
    private val rawUrl: String,
) {

    suspend fun handle() {
        // Read once at entry; a non-null session later skips the URL launch once an existing
        // project has opened.
        val notifySession = SessionInfo.current()
        // With pending installer work, the link is dropped with only a warning: no error
        // notification and no statistics.
        if (installer.checkPendingWork()) {
            Logger.warn(strings[12] + rawUrl)
            return
        }

        Logger.info(strings[6] + rawUrl)
        val trimmed = rawUrl.trim()
        // Parsing uses the trimmed text, while logging, resolution and launch keep the raw link.
        val url = runCatching { URI(trimmed) }
            .getOrElse { t ->
                Logger.info(t, strings[13] + rawUrl + strings[25])
                installer.errorNotifier.notifyError(strings[16] + rawUrl)
                return
            }

        val query = FileUtils.queryParameters(url)
        val remoteUrl = query[strings[15]]
        val protocol = FileUtils.protocolOf(remoteUrl ?: "")

        // A non-null result makes the launch try that project by name first, and its id is the
        // fallback code for resolution.
        val existingProject = remoteUrl?.let { installer.channelStore.addInfo(RepositoryUrl(it)) }

        val event: String
        val action: String?
        val project = query[strings[18]]
        // An explicit project parameter selects one event and leaves the action null; otherwise
        // the action depends on whether a project was found.
        if (project != null) {
            event = strings[8]
            action = null
        } else {
            event = strings[5]
            action = if (existingProject != null) strings[14] else strings[1]
        }

        // Pairs the resolved item's product code, used as the statistics host, with the resolved
        // installation; the project parameter takes precedence over the found project's id.
        val (host, local) = runCatching {
            val basicEntry = ItemInstaller.entryOf(rawUrl)
            val cc = project ?: existingProject?.id
            installer.resolveLocal(rawUrl, basicEntry, cc).let { it.item.productCode() to it }
        }.getOrElse { t ->
            Logger.warn(t, strings[24] + rawUrl + " " + t.message)
            // Reported under a fixed name from strings, since no product code was resolved.
            installer.statistics.reportExtensionUsage(strings[22], event, protocol, action, false)
            installer.errorNotifier.notifyError(strings[23] + rawUrl + strings[7] + t.message)
            return
        }

        val command = ItemInstaller.commandOf(rawUrl)
        // This command stops after resolution, with no launch and no statistics.
        if (command == strings[2]) {
            Logger.info(strings[4])
            return
        }

        try {
            val iacItem = installer.launchers.forInstallation(local)
            // The label lets return@launch skip the URL launch while still reaching the success
            // log below.
            run launch@{
                if (existingProject != null) {
                    iacItem.launchProject(existingProject.name)
                    installer.statistics.reportExtensionUsage(host, event, protocol, action, true)
                    if (notifySession != null) return@launch
                }

                // A remote URL whose protocol could not be determined is raised as a failure and
                // handled by the catch below.
                if (remoteUrl != null && protocol == null) {
                    Failures.throwWithCause(strings[10])
                }
                iacItem.launchUrl(rawUrl)
                installer.statistics.reportExtensionUsage(host, event, protocol, action, true)
            }
            Logger.info(strings[17] + rawUrl)
        } catch (t: Throwable) {
            Logger.warn(strings[20] + rawUrl + strings[21] + t.message)
            installer.errorNotifier.notifyError(strings[9] + local.item.displayName() + strings[3] + t.message)
            installer.statistics.reportExtensionUsage(host, event, protocol, action, false)
        }
    }

    private companion object {
        /**
         * Cycled by character index modulo 7, so index 8 uses 29.
         */
        private val MASK = intArrayOf(72, 29, 95, 91, 66, 46, 78)

        /**
         * Holds 26 messages read by index throughout handle.
         */
        val strings: Array<String> = Array(26) { "" }

        // Two encoded blocks of length-prefixed chunks, each block with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(26).also { out ->
            val next = decode("", '/'.code, 97, out, 0)
            decode("", ')'.code, 6, out, next)
        } as Array<String>

        /**
         * Splits data into chunks: the first has firstLength chars, and each later one is preceded
         * by a single char whose code is its length. For firstLength 3 and code 2 at index 3, the
         * chunks are [0,3) and [4,6). Returns the next free slot in out.
         */
        private fun decode(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[index++] = decodeChunk(key, data.substring(pos, pos + length))
                pos += length
                // Stops when a chunk ends at data's end, so the last chunk has no trailing length
                // char.
                if (pos >= data.length) return index
                length = data[pos].code
                pos++
            }
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // One-char chunks get an extra xor with 0x4e before the shared pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            for (i in chars.indices) {
                // Each char is xored with key xor MASK[i % 7]; with key 6 and i 0 that is 6 xor
                // 72, which is 78.
                chars[i] = (chars[i].code xor (key xor MASK[i % 7])).toChar()
            }
            // Interning returns the JVM's canonical instance for equal strings.
            return String(chars).intern()
        }
    }
}
