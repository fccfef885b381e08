/*
 * Reads and writes passwords in the KDE wallet over the D-Bus session bus. Every public method
 * first gets a KWallet proxy from getWallet, which tries one interface/path pair from the string
 * table and falls back to a second pair if the first throws. connectWallet calls networkWallet on
 * the proxy before returning it, so a proxy that cannot answer fails there. getPassword and
 * storePassword open the network wallet with the service as the last argument, then read or write
 * the account's entry through the returned handle.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusConnection
import org.tinylog.kotlin.Logger

class KWalletBackend : Keychain {

    override fun isAvailable(): Boolean {
        // Returns true only if getWallet connects through either pair; any Throwable from both
        // attempts becomes false.
        return try {
            getWallet()
            return true
        } catch (t: Throwable) {
            return false
        }
    }

    override fun getPassword(service: String, account: String): String? {
        // getWallet runs anew for each step, so every call here builds and checks a fresh proxy;
        // the handle wh ties the read to the wallet just opened.
        val wh = getWallet().open(getWallet().networkWallet(), 0, service)
        return getWallet().readPassword(wh, service, account, service)
    }

    override fun storePassword(service: String, account: String, password: String) {
        val wh = getWallet().open(getWallet().networkWallet(), 0, service)
        getWallet().writePassword(wh, service, account, password, service)
    }

    private fun getWallet(): KWallet {
        return try {
            // If the first pair or its networkWallet check throws, the second pair is used, and a
            // failure there reaches the caller.
            connectWallet(strings[7], strings[0])
        } catch (t: Throwable) {
            connectWallet(strings[1], strings[9])
        }
    }

    private fun connectWallet(iface: String, path: String): KWallet {
        val wallet = DBusConnection.getConnection(DBusConnection.SESSION).getRemoteObject(iface, path, KWallet::class.java)
        wallet.networkWallet() // check if the connection works
        Logger.info(strings[4] + iface)
        return wallet
    }

    companion object {

        // String table, decoded once when the class is loaded
        private val strings: Array<String> =
            Array(10) { "" }

        // Splits a packed blob into chunks, each chunk after the first prefixed by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var pos = 0
            while (true) {
                // Each chunk goes through prepare, then decode with the same key; with firstLength
                // 3, entry one is packed[0..3), the char at index 3 gives the next length n, and
                // the next chunk is packed[4..4+n).
                result.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                // The loop ends only when pos reaches or passes the end, so the blob must end
                // right after a chunk; a length prefix reaching past the end makes substring
                // throw.
                if (pos >= packed.length) {
                    return result
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-char chunks get the extra xor with 0x26; longer chunks reach decode
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, and each char is xored with key xor mask, so
                // positions 0 and 7 use the same mask.
                val mask = when (i % 7) {
                    0 -> 46
                    1 -> 94
                    2 -> 56
                    3 -> 64
                    4 -> 124
                    5 -> 44
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal entries share one String instance.
            return String(chars).intern()
        }
    }

}
