/*
 * Picks one backend when an instance is built, then sends every store and lookup through it while
 * holding one ReentrantLock. Windows and macOS use their platform backend directly. On Linux,
 * candidates are tried in order, the first that reports itself available wins, and a file keychain
 * in the cache directory is the fallback. Backend failures are logged and swallowed: storePassword
 * drops the secret, and getPassword returns an empty string. Any other platform makes construction
 * throw NotImplementedError.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.JsonParser
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Keeps secrets in the credential store of the current platform, one operation at a time.
 */
open class SecretStore {

    private val lock = ReentrantLock()

    private val backend: Keychain

    init {
        backend = when {
            AppSettings.isWindows -> KeychainPasswordStore()
            AppSettings.isMacOs -> MacosKeychainBackend()
            AppSettings.isLinux -> {
                // The fallback EncryptedFileKeychain is built on every Linux start, even when a
                // native backend wins, because it is an argument to pickBackend.
                val encryptedFile = FileCopier.resolveFile(AppPaths.instance.cacheDir, strings[13])

                // True only when the variable equals the expected value exactly; an unset variable
                // gives null, so false.
                val isKDE = System.getenv(strings[7]) == strings[14]

                when {
                    // On KDE the wallet is tried before the secret library; elsewhere only the
                    // secret library is tried.
                    isKDE -> pickBackend(listOf(KWalletBackend(), SecretServiceBackend()), EncryptedFileKeychain(encryptedFile))
                    else -> pickBackend(listOf(SecretServiceBackend()), EncryptedFileKeychain(encryptedFile))
                }
            }
            else -> throw NotImplementedError(strings[10] + strings[12])
        }
    }

    private fun pickBackend(backends: List<Keychain>, default: Keychain): Keychain {
        // Read once per call; when the flag is non-zero, e.g. on KDE with the wallet unavailable,
        // the loop breaks after the wallet, so the secret library is never tried and default is
        // returned.
        val stopAfterDefaultBackend = SecretServiceBackend.computePriority()
        for (b in backends) {
            try {
                if (b.isAvailable()) {
                    return b
                }
            } catch (t: Throwable) {
                Logger.warn(t, strings[8])
            }
            if (stopAfterDefaultBackend == 0) {
                break
            }
        }
        // Reached when no candidate was available or the loop broke early.
        Logger.warn(strings[11])
        return default
    }

    open fun storePassword(key: String, secret: String) {
        // The lock is held for the whole backend call, so stores and lookups on this instance from
        // different threads run one after another.
        lock.withLock {
            try {
                backend.storePassword(strings[6], key, secret)
            } catch (t: Throwable) {
                // Only the key is logged; the caller gets no sign that the secret was not stored.
                Logger.error(t, strings[4] + key + strings[1])
            }
        }
    }

    fun storePassword(key: String, secret: JsonObject) {
        // Delegates to the open String overload, so a subclass override of that method applies to
        // JSON secrets too.
        storePassword(key, JsonParser.serialize(secret))
    }

    open fun getPassword(key: String): String {
        lock.withLock {
            try {
                // A null from the backend becomes an empty string, so callers cannot tell a
                // missing secret from an empty one or from a failure.
                return backend.getPassword(strings[2], key) ?: ""
            } catch (t: Throwable) {
                // A failure is logged at info level with its message and also yields an empty
                // string.
                Logger.info(t, strings[5] + key + strings[16] + t.message)
                return ""
            }
        }
    }

    companion object {

        // String table, decoded once when the class is loaded
        private val strings: Array<String> =
            Array(17) { "" }

        // Splits a packed blob into chunks, each chunk after the first prefixed by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var pos = 0
            while (true) {
                // Same chunk walk as above: the char after each chunk gives the next chunk's
                // length.
                result.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) {
                    return result
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-char chunks get an extra xor with 0x7a before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is xored with key xor a mask that repeats every 7 positions; intern
                // then lets equal entries share one instance.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 114
                    2 -> 110
                    3 -> 123
                    4 -> 89
                    5 -> 33
                    else -> 122
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
