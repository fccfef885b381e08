/*
 * Routes an incoming URL string by scheme, host and path, taking every constant from a string
 * table that the companion object builds when the class is initialised. Unparseable URLs and wrong
 * schemes are logged and dropped. On the expected host the path selects the protocol handler, the
 * action handler or a settings dispatch. Any other host goes to the linker handler.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.kotlin.Logger

/**
 * Decides what to do with an incoming URL after it has been received.
 *
 * Responsibilities:
 * - Parse and validate the URL scheme
 * - Route URLs on the expected host to the matching handler by path
 * - Delegate URLs on any other host to [LinkerHandler]
 */
class UrlRouter(
    private val linkerHandler:  LinkerHandler,
    private val protocolHandler: ProtocolHandler,
    private val settingsStore: SettingsStore,
    private val urlActionHandler: UrlActionHandler,
    private val notifier:      Notifier,
) {

    suspend fun handleUrl(rawUrl: String) {
        AppInfo.currentSession()
        // A parse failure is logged as a warning with its message and ends handling without
        // notifying the user.
        val uri = try {
            URI(rawUrl)
        } catch (e: Throwable) {
            Logger.warn(DECODER_XOR[3] + e.message)
            return
        }

        val scheme = uri.scheme
        // A null scheme also fails this test, so scheme-less input is logged and ignored.
        if (scheme != DECODER_XOR[9]) {
            Logger.info(DECODER_XOR[15] + scheme)
            return
        }

        // A URL with no host falls through to the else branch.
        when (uri.host) {
            DECODER_XOR[2] -> {
                // An exact path match goes to the protocol handler before any prefix check is
                // tried.
                if (uri.path == DECODER_XOR[17]) {
                    protocolHandler.handle(rawUrl)
                } else {
                    val path = uri.path
                    when {
                        // Prefixes are tested in order, so a path matching both goes only to the
                        // action handler, and a path matching neither is ignored.
                        path.startsWith(DECODER_XOR[6]) -> {
                            try {
                                urlActionHandler.handleProtocolUrl(rawUrl)
                            } catch (e: Throwable) {
                                // Handler failures become a user notification instead of
                                // propagating; a null message is replaced by a table entry.
                                notifier.notifyError(e.message ?: DECODER_XOR[21])
                            }
                        }
                        path.startsWith(DECODER_XOR[10]) -> {
                            // Under this prefix only two exact paths act, each dispatching its own
                            // key set, then logging and notifying; other paths do nothing.
                            when (uri.path) {
                                DECODER_XOR[14] -> {
                                    settingsStore.dispatch(DispatchKeys)
                                    Logger.info(DECODER_XOR[1])
                                    notifier.notify(DECODER_XOR[12])
                                }
                                DECODER_XOR[5] -> {
                                    settingsStore.dispatch(DispatchKeysAlt)
                                    Logger.info(DECODER_XOR[4])
                                    notifier.notify(DECODER_XOR[19])
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                linkerHandler.sendToAddress(rawUrl)
            }
        }
    }

    private companion object {
        // String table, decoded once when the class is loaded.
        private val DECODER_XOR: Array<String>

        init {
            // The unchecked cast below assumes no slot is left null.
            val table = arrayOfNulls<String>(22)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // The first chunk length is fixed at 18; later lengths come from the character that
            // follows each chunk.
            var chunkLength = 0x12
            // Starting at -1 lets the increment at the loop top step past each length character.
            var offset = -1
            var key = 47
            var secondPart = false
            while (true) {
                offset++
                if (packed.isEmpty()) { table.fill(""); break }
                table[count++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                } else if (!secondPart) {
                    packed = ""
                    packedLength = packed.length
                    chunkLength = 8
                    offset = -1
                    key = 126
                    secondPart = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            DECODER_XOR = table as Array<String>
        }

        /**
         * Only single-character chunks are altered: their one character is XORed with 0x44.
         */
        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mix value cycles with period 7; for example index 8 gives mix 80, and with
                // key 47 that character is XORed with 47 xor 80 = 127.
                val mix = when (index % 7) {
                    0 -> 17
                    1 -> 80
                    2 -> 113
                    3 -> 123
                    4 -> 115
                    5 -> 94
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
