/*
 * Keeps passwords per service and account in one file holding a single encrypted JSON object,
 * which maps each service to an object of account strings. Every operation derives the cipher key
 * from a system property or a fallback secret, decrypts the whole file, and writes the whole map
 * back encrypted. getPassword rewrites the file even when only reading, so a store that failed to
 * decrypt becomes an encrypted empty object. Failures are logged and become null or a no-op
 * instead of propagating.
 */
package com.jetbrains.toolbox.keychain


import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.jetbrains.toolbox.JsonUtils

import java.io.File

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.tinylog.kotlin.Logger

internal class EncryptedFileKeychain(private val storageFile: File) : Keychain {
    /**
     * The same salt is used for every derivation, so a given master secret always yields the same
     * key, which lets later calls decrypt earlier writes.
     */
    private val salt: ByteArray = byteArrayOf()

    override fun isAvailable() = true

    /**
     * Returns null when the service or account is absent, when the service entry is not an object,
     * or when any step throws, such as reading a missing file.
     */
    override fun getPassword(service: String, account: String): String? {
        return try {
            val masterKeyBytes = getMasterKeyBytes()
            val secretData = storageFile.readBytes()
            val data = decrypt(masterKeyBytes, secretData)
            val serviceData = data[service]?.let { JsonUtils.jsonObjectOrNull(it) }

            // jsonPrimitive throws for an array or object value, which the catch turns into null;
            // contentOrNull maps a JSON null to null.
            val password = serviceData?.get(account)?.jsonPrimitive?.contentOrNull
            // re-encrypt the (possibly reset) data back to the file
            storageFile.writeBytes(encrypt(masterKeyBytes, data))
            masterKeyBytes.fill(0) // wipe sensitive data
            password
        } catch (e: Throwable) {
            Logger.error(e, strings[5])
            null
        }
    }

    /**
     * A missing file is treated as empty input. The service object is created when absent, and the
     * account entry is added or replaced before the whole map is rewritten.
     */
    override fun storePassword(service: String, account: String, password: String) {
        try {
            val secretData = if (storageFile.exists()) storageFile.readBytes() else byteArrayOf()
            val keychain = decrypt(getMasterKeyBytes(), secretData).toMutableMap()
            // If the service value is not a JSON object, jsonObject throws, so the failure is
            // logged and the new entry is not written.
            val serviceData = keychain.computeIfAbsent(service, EmptyJsonMapper)
                .jsonObject.toMutableMap()
            serviceData[account] = JsonPrimitive(password)
            keychain[service] = JsonObject(serviceData)
            storageFile.writeBytes(encrypt(getMasterKeyBytes(), JsonObject(keychain)))
            getMasterKeyBytes().fill(0)
        } catch (e: Throwable) {
            Logger.error(e, strings[15])
        }
    }

    /**
     * Returns a fresh UTF-8 array on each call, so wiping one copy does not affect later calls.
     */
    private fun getMasterKeyBytes() = (System.getProperty(strings[11]) ?: strings[3]).toByteArray()

    private fun createCipher(secret: ByteArray, encryptMode: Int): Cipher {
        val iv = IvParameterSpec(byteArrayOf())
        val skf = SecretKeyFactory.getInstance(strings[0])
        // Byte.toInt sign-extends, so a byte above 0x7F becomes a high char: 0xE9 is -23 and maps
        // to U+FFE9, not U+00E9.
        val pass = secret.map { it.toInt().toChar() }.toCharArray()
        val key = skf.generateSecret(PBEKeySpec(pass, salt, 65536, 256))

        val secKey = SecretKeySpec(key.encoded, strings[18])
        val cipher = Cipher.getInstance(strings[2])
        cipher.init(encryptMode, secKey, iv)
        return cipher
    }

    /**
     * Callers cannot tell a wrong key from an empty store, and the next write overwrites whatever
     * the file held.
     */
    private fun decrypt(secretKey: ByteArray, secureData: ByteArray): JsonObject = try {
        val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE)
        // String(ByteArray) decodes UTF-8, matching the encoding toByteArray uses in encrypt.
        JsonUtils.json().decodeFromString(JsonObject.serializer(), String(cipher.doFinal(secureData)))
    } catch (e: Throwable) {
        // unreadable data: clear the file and start with an empty store
        Logger.error("${strings[4]}$e${strings[24]}")
        storageFile.writeText("")
        JsonObject(mapOf())
    }

    private fun encrypt(secretKey: ByteArray, secret: JsonObject): ByteArray {
        try {
            val cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE)
            val jsonString = JsonUtils.json().encodeToString(JsonObject.serializer(), secret)
            return cipher.doFinal(jsonString.toByteArray())
        } catch (e: Throwable) {
            Logger.error("${strings[6]}$e")
        }
        // Callers write this empty array as is, leaving an empty file.
        return byteArrayOf()
    }

    private companion object {
        // Decodes the string table used by this class.
        private val strings: Array<String> = Array(25) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val table = arrayOfNulls<String>(25)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = '\u0014'.code
            var offset = -1
            outer@ while (true) {
                var key = 74
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeChars(key, prepareChars(chunk))
                    if (stage == 0) {
                        table[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = source[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = ','.code
                        offset = -1
                    }
                    key = 58
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            table as Array<String>
        }

        /**
         * Only a single-char input gets an extra XOR with 0x2d; longer inputs pass through
         * unchanged, and an empty one throws.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by its index modulo 7; with key 74 at
         * index 0, that is 74 xor 87 = 29.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 87
                    1 -> 62
                    2 -> 121
                    3 -> 125
                    4 -> 7
                    5 -> 8
                    else -> 45
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
