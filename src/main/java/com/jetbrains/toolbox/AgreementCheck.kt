/*
 * Tracks whether the user accepted an agreement for the bundled version, and keeps install and
 * device identifiers in application settings. On construction it compares the version read from a
 * bundled resource with the stored one and passes the result to the LicenseStore; any failure
 * there is only logged. recordAcceptance either stores acceptance, mirrors it to the Windows
 * registry and emits an event, or clears both and ends the process. Keys and resource names come
 * from a string table that the companion object builds when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Version
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Handles agreement state persistence, version checks, and installation identifiers.
 */
class AgreementCheck(
    private val store: LicenseStore,
    private val version: String = STRINGS[9]
) {
    private val registryPath = STRINGS[19]
    private val registryName = STRINGS[18]

    /**
     * Initializers run in declaration order, so onAgreementAccepted is still unset here; nothing
     * called from this block may emit on it.
     */
    init {
        runCatching {
            val upToDate = isUpToDate()
            val bundledVersion = getBundledVersion().toString()
            runBlocking {
                persistAcceptance(upToDate, bundledVersion)
            }
        }.onFailure {
            Logger.error(it, STRINGS[15])
        }
    }

    private val onAgreementAccepted = EventChannel<Unit>()

    suspend fun recordAcceptance(isAccepted: Boolean) {
        // On rejection, an empty version is stored and the Windows registry value is removed
        // before the process exits with status 1, so the caller never resumes.
        if (!isAccepted) {
            Logger.error(STRINGS[3])
            persistAcceptance(false, "")
            if (PlatformInfo.isWindows()) {
                WindowsShellHelper.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryName)
            }
            exitProcess(1)
        }

        Logger.info(STRINGS[4])
        // On acceptance, the bundled version goes to settings, the store and the registry before
        // listeners are notified, so they see the persisted state.
        val bundled = getBundledVersion().toString()
        ApplicationSettings.write(STRINGS[22], version, bundled)
        persistAcceptance(true, bundled)
        if (PlatformInfo.isWindows()) {
            WindowsShellHelper.writeRegistryValue(RegistryHive.RegistryHive_HKCU, registryPath, registryName, bundled)
        }
        onAgreementAccepted.emit()
    }

    /**
     * The result is true when the bundled version is not newer than the stored one, so a newer
     * bundled release requires acceptance again.
     */
    fun isUpToDate(): Boolean = getBundledVersion().parsed <= getStoredVersion().parsed

    fun getInstallId(): String {
        var installId = ApplicationSettings.read("", STRINGS[2])
        // The ID is created on the first call and persisted, so later calls return that value.
        if (installId == null) {
            installId = UUID.randomUUID().toString()
            ApplicationSettings.write("", STRINGS[16], installId)
        }

        return installId
    }

    fun getDeviceId(): String = ApplicationSettings.read("", STRINGS[6]) ?: generateDeviceId()

    private fun generateDeviceId(): String {
        val datePart = DateTimeFormatter.ofPattern(STRINGS[21]).format(LocalDate.now())
        // The platform digit is 1 for Windows, 2 for macOS, 3 for Linux and 0 otherwise.
        val platformCode = when {
            PlatformInfo.isWindows() -> 1
            PlatformInfo.isMacOs() -> 2
            PlatformInfo.isLinux() -> 3
            else -> 0
        }
        val randomPart = UUID.randomUUID().toString()
        // The parts are joined without separators: date, one digit, then the UUID.
        val deviceId = "${datePart}${platformCode}${randomPart}"
        ApplicationSettings.write("", STRINGS[11], deviceId)
        return deviceId
    }

    private fun getBundledVersion(): Version = readVersion(openVersionResource())

    private fun getStoredVersion(): Version = Version(ApplicationSettings.read(STRINGS[20], version) ?: "")

    private fun openVersionResource(): InputStream = javaClass.getResourceAsStream(STRINGS[12])

    /**
     * Reads the first line of the stream as a version; an unreadable stream yields an empty version.
     */
    private fun readVersion(ins: InputStream): Version {
        return Version(runCatching {
            // readLine returns null on an empty stream, so replace throws and runCatching turns
            // that into the default.
            val line = InputStreamReader(ins).use { reader ->
                reader.buffered().readLine()
            }
            line.replace(STRINGS[5], "").replace(STRINGS[13], "").trim()
        }.getOrDefault(""))
    }

    private fun persistAcceptance(isAccepted: Boolean, version: String) {
        store.setAccepted(isAccepted, version)
    }

    private companion object {
        /** Encoded string table, decoded once when the class is loaded. */
        private val STRINGS: Array<String>

        init {
            val table = arrayOfNulls<String>(23)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '2'.code
            var position = -1
            var key = 116
            var lastBlock = false
            // Two encoded blocks, each a sequence of length-prefixed chunks decoded with its own key
            while (true) {
                position++
                if (data.isEmpty()) { table.fill(""); break }
                // The chunk starting after the current length character is decoded, and the
                // character that follows it gives the next chunk's length.
                table[index++] = decode(key, toKeyChars(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                // After the first block, the state is reset for the second block with key 37, and
                // decoding ends once that block is done.
                if (lastBlock) break
                data = ""
                length = "".length
                chunk = '\u0006'.code
                position = -1
                key = 37
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk of one character gets an extra xor with 0x5c before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by index and is combined with the block
                // key; applying xor twice restores the input.
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 85
                    2 -> 29
                    3 -> 79
                    4 -> 13
                    5 -> 20
                    else -> 92
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
