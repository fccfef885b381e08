/*
 * Keeps a ServerSettings record in memory and mirrors it to one JSON file. The constructor loads
 * the record or builds a default one, then writes it back at once. Every mutator changes the state
 * and then calls save, which rewrites the whole file. License acceptance is tracked as text
 * digests of agreement HTML kept in state.tags.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ReportPayload
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

class LicenseStore(
    private val file: File,
    isInstall: Boolean
) {
    private var state: ServerSettings
    private val queue: EventChannel<Unit> = EventChannel()

    init {
        // A read or decode failure rebuilds the state instead of being rethrown. An install gets a
        // null description. A missing, unreadable or empty file gets the current time; the empty
        // case is turned into an IOException to reach this branch. Any other failure, such as
        // malformed JSON, gets the parent directory's modification time.
        state = run {
            try {
                val settingsJson = file.readText()
                if (settingsJson.isEmpty()) {
                    throw IOException()
                }
                JsonUtils.decoderJson().decodeFromString(ServerSettings.serializer(), settingsJson)
            } catch (e: Throwable) {
                if (isInstall) {
                    ServerSettings(description = null)
                } else if (e is FileNotFoundException || e is IOException) {
                    ServerSettings(description = JsonUtils.formatInstant(Instant.now()))
                } else {
                    ServerSettings(
                        description = JsonUtils.formatInstant(
                            Instant.ofEpochMilli(
                                file.parentFile.lastModified()
                            )
                        )
                    )
                }
            }
        }
        // A file that decodes cleanly may still lack a description; outside an install it is
        // filled the same way as the malformed-JSON case.
        val date = state.description
        if (date == null && !isInstall) {
            // fall back to the modification time of the containing directory
            state.description = JsonUtils.formatInstant(Instant.ofEpochMilli(file.parentFile.lastModified()))
        }
        // The immediate write leaves the file matching any defaults built above, even if nothing
        // else changes later.
        save()
    }

    /**
     * Acts only while comment differs from strings[16]: it emits on queue first, then sets comment
     * to strings[3] and persists.
     */
    suspend fun saveAsync() {
        if (state.comment != strings[16]) {
            queue.emit(Unit)
            state.comment = strings[3]
            save()
        }
    }

    /**
     * The state is replaced only after decoding returns, so a decoding failure leaves both the
     * state and the file as they were.
     */
    fun load(storageJson: JsonObject) {
        state = JsonUtils.decoderJson().decodeFromJsonElement(ServerSettings.serializer(), storageJson)
        save()
    }

    fun putField(field: String, value: JsonElement) {
        state[field] = value
        save()
    }

    fun toJson(): JsonObject {
        return ReportPayload.json.encodeToJsonElement(ServerSettings.serializer(), state).jsonObject
    }

    /**
     * Hashes the HTML's UTF-8 bytes and checks whether the text digest is in state.tags, so any
     * change to the HTML, even whitespace, counts as not accepted. acceptLicense hashes with
     * strings[7], so a tag matches here only when both entries give the same output.
     */
    fun isAccepted(fullLicenseAgreementHtml: String): Boolean {
        val digest = MessageDigest.getInstance(strings[4])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        return FileCopier.bytesToText(digest.digest()).let { hash -> state.tags.any { it == hash } }
    }

    fun acceptLicense(fullLicenseAgreementHtml: String) {
        val digest = MessageDigest.getInstance(strings[7])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        val value = FileCopier.bytesToText(digest.digest())
        // No duplicate check: accepting the same text twice stores two equal tags, which
        // isAccepted's any() tolerates.
        state.tags.add(value)
        save()
    }

    /**
     * version is kept only when accepted is true and AppInfo.marker() is non-null; in every other
     * case it is cleared, and the file is saved either way.
     */
    fun setAccepted(accepted: Boolean, version: String) {
        val marker = AppInfo.marker()
        if (accepted) {
            state.version = version
            if (marker == null) {
                state.version = null
            }
        } else {
            state.version = null
        }

        save()
    }
    /**
     * An IOException from writeText reaches the caller after the in-memory state has already
     * changed.
     */
    fun save() {
        val managerSettingsString = JsonUtils.encoderJson().encodeToString(ServerSettings.serializer(), state)
        file.writeText(managerSettingsString)
    }

  companion object {
  
    private val strings: Array<String> = Array(17) { "" }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> = run {
        var encoded = ""
        var length = encoded.length
        val result = arrayOfNulls<String>(17)
        var index = 0 // next free slot in result
        var chunkLength = 5
        var start = -1 // position of the current chunk inside the encoded string
        var key = 3
        var secondPart = false
        while (true) {
            // This skips the length prefix, or moves start from -1 to 0 at the start of a pass,
            // before the chunk is cut.
            start++
            result[index++] = decode(key, toXorChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
                // every following chunk is prefixed with its length
                chunkLength = encoded[start].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = 13
            start = -1
            key = 19
            secondPart = true
        }

        result as Array<String>
    }

    /**
     * Only a one-character chunk is changed here, by an XOR with 9.
     */
    private fun toXorChars(str: String): CharArray {
        val _val = str.toCharArray()
        if (_val.size < 2) {
            _val[0] = (_val[0].code xor 9).toChar()
        }
        return _val
    }

    /**
     * Each char is XORed with key combined with a value picked by its position modulo 7, so the
     * same character decodes differently at different positions.
     */
    private fun decode(key: Int, _val: CharArray): String {
        for (_index in _val.indices) {
            val _key = when (_index % 7) {
                0 -> 'a'.code
                1 -> 12
                2 -> 106
                3 -> 91
                4 -> 125
                5 -> 50
                else -> 9
            }

            _val[_index] = (_val[_index].code xor (key xor _key.toInt())).toChar()
        }

        val str = String(_val)
        
        return str.intern()
    }
  }
}
