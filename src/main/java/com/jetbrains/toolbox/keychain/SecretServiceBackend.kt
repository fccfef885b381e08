/*
 * Stores and looks up passwords through a native secret library loaded with JNA, matching entries
 * by two attributes, service and account. Each instance loads the library once; if loading throws,
 * library stays null, isAvailable reports false, and both operations return without doing
 * anything. The schema pointer and the two attribute-name buffers are built lazily by provider
 * objects on first use. Each call wraps its string arguments in native memory, and `use` closes
 * that memory when the call returns. The companion holds a mutable static flag, and
 * computePriority turns its value into the number SecretStore checks when it picks a backend.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

class SecretServiceBackend : Keychain {

    /**
     * Any Throwable from Native.load is logged with its message and leaves library null, so
     * building the backend does not fail.
     */
    internal val library: SecretLibrary? = try {
        Native.load(strings[0], SecretLibrary::class.java)
    } catch (t: Throwable) {
        Logger.info(strings[5] + t.message)
        null
    }

    /**
     * SecretSchemaProvider gets this backend passed in; since the delegate is lazy, the schema is
     * created only on the first lookup or store, after the isAvailable check has passed.
     */
    private val schema: Pointer by lazy(SecretSchemaProvider(this))

    /**
     * Created once per instance; each is passed in the attribute list just before its value
     * pointer.
     */
    internal val serviceKey: CloseableMemory by lazy(ServicePointerProvider)

    internal val accountKey: CloseableMemory by lazy(AccountPointerProvider)

    override fun isAvailable(): Boolean = library != null

    override fun getPassword(service: String, account: String): String? {
        // Returns null before the lazy schema or keys are touched when the library failed to load.
        if (!isAvailable()) return null
        stringPointer(service).use { s ->
            stringPointer(account).use { a ->
                val error = GErrorByRef()
                // The trailing arguments alternate attribute name and value and end with null; the
                // result string is returned to the caller as is.
                return library!!.secret_password_lookup_sync(
                    schema,
                    null,
                    error,
                    serviceKey,
                    s,
                    accountKey,
                    a,
                    null
                )
            }
        }
    }

    override fun storePassword(service: String, account: String, password: String) {
        if (!isAvailable()) return
        stringPointer(service).use { s ->
            stringPointer(account).use { a ->
                stringPointer(password).use { p ->
                    val error = GErrorByRef()
                    // s is passed twice, once before the password pointer and once as the service
                    // attribute's value; after p come a null and the error holder, then the same
                    // null-terminated name/value list as in getPassword.
                    library?.secret_password_store_sync(
                        schema,
                        null,
                        s,
                        p,
                        null,
                        error,
                        serviceKey,
                        s,
                        accountKey,
                        a,
                        null
                    )
                }
            }
        }
    }

    companion object {

        /**
         * Shared by all instances and writable from Java as a static field; computePriority reads
         * it on every call, so a change affects the next SecretStore that picks a backend.
         */
        @JvmStatic
        var stopReorderBugFix: Int = 0

        // String table, decoded once when the class is loaded
        private val strings: Array<String> =
            Array(6) { "" }

        // Non-zero while the flag is unset; SecretStore stops after the first backend when this is 0
        @JvmStatic
        fun computePriority(): Int = if (stopReorderBugFix == 0) 95 else 0

        // Splits a packed blob into chunks, each chunk after the first prefixed by its length
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var pos = 0
            while (true) {
                // Same chunk walk as in the other backends: the first chunk is firstLength chars,
                // and the char after each chunk gives the length of the next one.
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
            // Single-char chunks get an extra xor with 0x40 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is xored with key xor a mask that repeats every 7 positions.
                val mask = when (i % 7) {
                    0 -> 37
                    1 -> 74
                    2 -> 35
                    3 -> 48
                    4 -> 5
                    5 -> 108
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
