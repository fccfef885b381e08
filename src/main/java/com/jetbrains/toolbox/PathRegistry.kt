/*
 * Connects the app to Windows shell and registry APIs through JNA and a native helper. It quotes
 * command lines for ShellExecute, builds the user's environment from the process token, maintains
 * Start-menu shortcuts, reads and writes registry values, lists running processes and extracts
 * icons from executables. Log text, registry paths and shortcut names are all taken by position
 * from stringTable. The registry helpers handle a Win32Exception by logging it and returning an
 * empty string or list instead of throwing. The app-path and URL-scheme operations build on those
 * helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.kichik.pecoff4j.constant.ResourceType
import com.kichik.pecoff4j.io.PEParser
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.util.ResourceHelper
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.W32Errors
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import org.tinylog.kotlin.Logger

object PathRegistry {
    /**
     * Show-window code passed to ShellExecute as its last argument.
     */
    private const val SW_SHOWNORMAL = 1

    /**
     * Holds positional text that the methods below share: log fragments, registry key and value
     * names, the shortcut folder and name, and the ShellExecute verb. Lookups use fixed indexes,
     * so each index must stay below the size of 104. The highest index used is 102.
     */
    private val stringTable: Array<String> = Array(104) { "" }

    // Decodes the string table from two length-prefixed blobs, each with its own key
    private fun decodeStringTable(): Array<String> {
        val table = arrayOfNulls<String>(104)
        var count = 0
        for ((blob, firstLength, key) in listOf(Triple("", 9, 1), Triple("", 11, 42))) {
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decodeChunk(key, blob.substring(pos, pos + chunkLength))
                pos += chunkLength
                if (pos >= blob.length) break
                chunkLength = blob[pos].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 98
                1 -> 84
                2 -> 121
                3 -> 61
                4 -> 46
                5 -> 17
                else -> 82
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Only a space, double quote, newline or tab makes quoteArgument wrap an argument in quotes.
     * Any other text passes through unchanged.
     */
    internal fun containsSpecialChar(str: String): Boolean {
        return str.contains(' ') || str.contains('"') || str.contains('\n') || str.contains('\t')
    }

    /**
     * Quotes one argument using the Windows command-line backslash rules, where backslashes are
     * doubled only when they end up before a quote. For example, a b\ becomes "a b\\" and x"y
     * becomes "x\"y". An empty argument is replaced by the table entry at index 98.
     */
    internal fun quoteArgument(arg: String): String {
        when {
            arg.isEmpty() -> return stringTable[98]
            !containsSpecialChar(arg) -> return arg
            else -> {

                val sb = StringBuilder()
                sb.append('"')

                var slashCount = 0
                var pos = 0
                val end = arg.length
                while (pos < end) {
                    // Each pass first consumes and counts a run of backslashes, then looks at the
                    // character that ends the run.
                    slashCount = 0
                    while (pos < end && arg[pos] == '\\') {
                        slashCount++
                        pos++
                    }
                    if (pos == end) {
                        // Escape all backslashes at the end so that
                        // the closing quote character is not escaped
                        sb.append("\\".repeat(slashCount * 2))
                        break
                    }
                    // Before a quote, n backslashes become 2n+1 followed by the quote, so a\"b
                    // becomes a\\\"b inside the quotes. Before any other character they are copied
                    // unchanged.
                    when (arg[pos]) {
                        '"' -> {
                            // Escape all backslashes and the following
                            // double quotation mark
                            sb.append("\\".repeat(slashCount * 2 + 1))
                            sb.append('"')
                        }
                        else -> {
                            // Backslashes aren't special here
                            sb.append("\\".repeat(slashCount))
                            sb.append(arg[pos])
                        }
                    }
                    pos++
                }
                sb.append('"')
                return sb.toString()
            }
        }
    }

    /**
     * Quotes each argument and joins them with single spaces, so [a b, c] gives "a b" c.
     */
    fun joinArguments(args: List<String>): String = args.joinToString(" ", transform = PathRegistry::quoteArgument)

    fun shellExecute(file: File, parameters: List<String>, workingDirectory: File) {
        // The log line shows the file together with its parameters. ShellExecute, however,
        // receives the file path separately from the joined parameter string.
        Logger.info("${stringTable[58]}${joinArguments(listOf(file.path) + parameters)}${stringTable[13]}$workingDirectory")

        Shell32.INSTANCE.ShellExecute(null, stringTable[7], file.path, joinArguments(parameters), workingDirectory.path, SW_SHOWNORMAL)
    }

    /**
     * Counts UTF-16 units, two bytes per step, up to the two-byte zero terminator. The result is a
     * unit count, not a byte count.
     */
    private fun wideStringLength(ptr: Pointer): Int {
        var idx: Long = 0
        while (ptr.getShort(idx * 2) != 0.toShort()) idx++
        return idx.toInt()
    }

    /**
     * Builds the environment of the token's user with CreateEnvironmentBlock, with inheritance
     * from the current process turned off. The block is a run of zero-terminated UTF-16 name=value
     * strings that ends with an empty string. Each string is split at its first '=', and a later
     * duplicate name overwrites an earlier one. If opening the token or creating the block fails,
     * a Win32Exception is thrown.
     */
    private fun getUserEnvironment(): Map<String, String> {
        // TOKEN_READ (STANDARD_RIGHTS_READ | TOKEN_QUERY)
        val token = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), 131080, token)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val env = PointerByReference()
        // The error is captured before the token is closed, so the thrown exception carries the
        // CreateEnvironmentBlock failure.
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(env, token.value, false)) {
            val error = Kernel32.INSTANCE.GetLastError()
            Kernel32Util.closeHandleRef(token)
            throw Win32Exception(error)
        }

        val retMap = mutableMapOf<String, String>()

        // The token close failure is reported differently after a complete read
        var closeTokenMessage = stringTable[19]
        try {
            var envPtr = env.value
            while (envPtr.getShort(0) != 0.toShort()) {
                val len = wideStringLength(envPtr)
                // Example: for A=1, len is 3, so 6 bytes are decoded and the pointer then moves 8
                // bytes to the next entry.
                val singleEnv = String(envPtr.getByteArray(0, len * 2), Charsets.UTF_16LE)
                // Entries without '=' are logged and left out of the map.
                if (!singleEnv.contains('=')) {
                    Logger.error("${stringTable[80]}$singleEnv")
                } else {
                    retMap.put(singleEnv.substringBefore('='), singleEnv.substringAfter('='))
                }
                envPtr = envPtr.share((len * 2 + 2).toLong()) // len * 2 - get the number of byte + 2 byte - close two-byte symbol (0x0\0x0)
            }
            closeTokenMessage = stringTable[73]
        } finally {
            try {
                Kernel32Util.closeHandleRef(token)
            } catch (e: Throwable) {
                Logger.error(e, "$closeTokenMessage${e.message}")
            }

            try {
                // The block is released even if reading stopped partway. A false return is turned
                // into an exception only so that the catch below logs it.
                Win32Userenv.INSTANCE.DestroyEnvironmentBlock(env.value) || throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            } catch (e: Throwable) {
                Logger.error(e, "${stringTable[19]}${e.message}")
            }
        }

        return retMap
    }

    /**
     * Process variable names allowed to override the user environment. Matching is exact and
     * case-sensitive, because List.contains uses String equality.
     */
    private val allowedEnvVars = listOf(
        stringTable[94],
        stringTable[69],
        stringTable[12],
        stringTable[71],
        stringTable[42],
        stringTable[82],
        stringTable[17],
        stringTable[32],
        stringTable[64],
        stringTable[67],
        stringTable[102],
        stringTable[53],
        stringTable[6],
        stringTable[22],
        stringTable[37],
        stringTable[49],
        stringTable[68],
        stringTable[28],
        stringTable[89],
        stringTable[5],
        stringTable[100],
        stringTable[76],
        stringTable[15]
    )

    /**
     * Starts from the token-based user environment, then copies in only those current-process
     * variables whose names are in allowedEnvVars. Process values therefore win for those names,
     * and all other process variables are ignored. Errors from getUserEnvironment propagate to the
     * caller.
     */
    fun getEnvironmentVariables(): Map<String, String> {

        val env = getUserEnvironment().toMutableMap()

        System.getenv().forEach {
            if (allowedEnvVars.contains(it.key)) {
                env[it.key] = it.value
            }
        }

        return env
    }

    /**
     * Shortcuts created and deleted here are placed relative to the current user's Start menu
     * Programs folder.
     */
    private fun getStartMenuDirectory(): File = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))

    /**
     * Create a Windows Shortcut .lnk file
     * @param lnkFileName Path and name of the .lnk file to create
     * @param description Description of the shortcut
     * @param lnkTarget Target of the shortcut
     */
    fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
        // An existing path is used as given; otherwise the name is resolved against the Programs
        // folder. The shortcut is rewritten only when it is missing or its target or description
        // differs. Any failure, including one from the native call, is logged with the target
        // rather than thrown.
        try {
            val startMenuDir = getStartMenuDirectory()
            // Make sure the shortcut folder exists in the start menu
            FileCopier.resolveFile(startMenuDir, stringTable[3]).mkdirs()

            val lnkAbsoluteFile = File(lnkFileName).let { file ->
                if (file.exists()) {
                    file
                } else {
                    FileCopier.resolveFile(startMenuDir, lnkFileName)
                }
            }

            // Avoid recreating the shortcut if it's exactly identical
            val existingLnk = readShortcut(lnkAbsoluteFile)
            if (existingLnk != null && existingLnk.target == lnkTarget && existingLnk.description == description) {
                return
            }
            NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkAbsoluteFile.absolutePath), WString(lnkTarget), WString(description))

        } catch (t: Throwable) {
            Logger.error(t, "${stringTable[91]}$lnkTarget")
        }
    }

    /**
     * Delete a Windows Shortcut .lnk file
     * @param lnkFileName Path and name of the .lnk file to delete
     */
    fun deleteShortcut(lnkFileName: String) {
        // Unlike createShortcut, this always resolves against the Programs folder. A missing file
        // is not an error, and I/O failures propagate to the caller.
        val startMenuDir = getStartMenuDirectory()
        val toDelete = FileCopier.resolveFile(startMenuDir, lnkFileName).toPath()
        Files.deleteIfExists(toDelete)
    }

    /**
     * Returns null when the file is missing, when the stored target is null or empty, or when the
     * native read throws, which is logged. The strings are copied out before freeLnkInfo releases
     * the native structure. A missing description falls back to the entry at index 75.
     */
    fun readShortcut(lnkFile: File): ShortcutInfo? {
        if (!lnkFile.exists()) return null
        return try {
            val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
            val target = info.target?.toString()
            val description = info.description?.toString() ?: stringTable[75]
            NativeInteropWin32.INSTANCE.freeLnkInfo(info)
            // The early null return comes after freeLnkInfo, so the native data is released on
            // that path as well.
            ShortcutInfo(target?.takeIf { it.isNotEmpty() } ?: return null, description)
        } catch (t: Throwable) {
            Logger.error(t, "${stringTable[38]}$lnkFile")
            null
        }
    }

    /**
     * Both the desktop create and delete calls use this name, so they act on the same file.
     */
    private fun getDefaultShortcutName(): String = stringTable[86]

    /**
     * Create the default Windows Shortcut
     */
    fun createDesktopShortcut() {
        if (!AppEnvironment.isWindows) return
        // The shortcut target is the app's data directory.
        createShortcut(getDefaultShortcutName(), stringTable[48], AppEnvironment.getDataDirectory().path)
    }

    /**
     * Delete the default Windows Shortcut
     */
    fun deleteDesktopShortcut() = deleteShortcut(getDefaultShortcutName())

    fun registerAppPath() {
        if (!AppEnvironment.isWindows) return
        // The value is the data directory path plus the suffix at index 77. It is written only
        // when the value read differs, so repeated calls do not rewrite it.
        val path = "${AppEnvironment.getDataDirectory().path}${stringTable[77]}"
        if (readRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[63], stringTable[34]) != path) {
            writeRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[65], stringTable[34], path)
        }
    }

    fun unregisterAppPath() {
        if (!AppEnvironment.isWindows) return
        // readRegistryValue returns an empty string for a missing key or value, so a delete is
        // attempted only when a non-empty value was read.
        if (readRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[65], stringTable[34]).isNotEmpty()) {
            deleteRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[65], stringTable[34])
        }
    }

    /**
     * Opens the key for reading in the 64-bit view, or the 32-bit view when wow6432 is true, reads
     * the named value and closes the key in finally. A missing or null value gives an empty
     * string. A Win32Exception also gives an empty string, with a warning.
     */
    fun readRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
        return try {
            val regKey = WinReg.HKEYByReference()
            val architectureSwitch: Int = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            val rc: Int = Advapi32.INSTANCE.RegOpenKeyEx(
                hkey.rootKey, subKey, 0, WinNT.KEY_READ or architectureSwitch, regKey
            )
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw Win32Exception(rc)
            }
            try {
                // The empty subkey name makes the read apply to the key that was just opened.
                Advapi32Util.registryGetValue(regKey.value, "", valueName)?.toString() ?: ""
            } finally {
                Advapi32Util.registryCloseKey(regKey.value)
            }
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[41]}${hkey.name}\\$subKey${stringTable[60]}$valueName${stringTable[61]}${e.message}")
            ""
        }
    }

    fun writeRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
        try {
            val architectureSwitch: Int = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            // The key is created first so that a value can be set under a path that did not exist
            // yet. Failures from either step are logged as one warning and not rethrown.
            Advapi32Util.registryCreateKey(hkey.rootKey, subKey, architectureSwitch)
            Advapi32Util.registrySetStringValue(hkey.rootKey, subKey, valueName, value, architectureSwitch)
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[101]}${hkey.name}\\$subKey${stringTable[60]}$valueName${stringTable[61]}${e.message}")
        }
    }

    fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
        try {
            Advapi32Util.registryDeleteKey(hkey.rootKey, subKey)
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[74]}${hkey.name}\\$subKey${stringTable[54]}${e.message}")
        }
    }

    fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
        try {
            Advapi32Util.registryDeleteValue(hkey.rootKey, subKey, valueName)
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[9]}${hkey.name}\\$subKey${stringTable[92]}$valueName${stringTable[24]}${e.message}")
        }
    }

    /**
     * Lists direct subkey names in the chosen registry view. Because a failure also yields an
     * empty list, an empty result can mean the key could not be read.
     */
    fun listSubKeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            val architectureSwitch: Int = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            Advapi32Util.registryGetKeys(hkey.rootKey, subKey, architectureSwitch).toList()
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[1]}${hkey.name}\\$subKey${stringTable[11]}${e.message}")
            emptyList()
        }
    }

    /**
     * Follows the same pattern as listSubKeys but returns only the value names, taken from the
     * keys of the map returned by registryGetValues.
     */
    fun listValueNames(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
        return try {
            val architectureSwitch: Int = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            Advapi32Util.registryGetValues(hkey.rootKey, subKey, architectureSwitch).keys.toList()
        } catch (e: Win32Exception) {
            Logger.warn("${stringTable[31]}${hkey.name}\\$subKey${stringTable[11]}${e.message}")
            emptyList()
        }
    }

    /**
     * Asks EnumProcesses for up to 1024 process ids; the buffer size is given in bytes, 4 per id.
     * Each id is opened with query and read rights, its full image path is read into a 256-char
     * buffer, and the handle is closed. Ids that cannot be opened are dropped, empty paths are
     * filtered out, and duplicate paths from several instances of one program are merged.
     */
    fun listRunningProcessPaths(): List<String> {
        if (!AppEnvironment.isWindows) return emptyList()
        val MAX_PATH = 1024
        val lpidProcess = IntArray(MAX_PATH)
        val cb = IntArray(MAX_PATH)
        val INSTANCE = Win32Psapi.INSTANCE ?: return emptyList()
        val success = INSTANCE.EnumProcesses(lpidProcess, MAX_PATH * 4, cb)
        if (!success) return emptyList()

        val processHandles = lpidProcess.map {
            Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, it)
        }.filterNotNull()
        return processHandles.map {
            val path = CharArray(256)
            Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, path, IntByReference(path.size))
            Kernel32.INSTANCE.CloseHandle(it)
            // Native.toString stops at the first zero char, which trims the unused tail of the
            // buffer.
            Native.toString(path)
        }.distinct().filter { it.isNotEmpty() }
    }

    fun hasVisibleWindow(pid: Long): Boolean = NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)

    /**
     * Parses the executable as a PE file and takes its first group-icon resource. Only entries
     * whose width and height are both 0 are kept, which in the icon directory format means 256
     * pixels. PNG images are kept as they are; other images get a header that makes them a
     * standalone icon file. Returns the largest result, or null if nothing matches. PEParser
     * errors propagate.
     */
    fun extractIconBytes(executablePath: File): ByteArray? {
        val peFile = PEParser.parse(executablePath)
        val icons = mutableListOf<ByteArray>()
        val imageData = peFile.imageData
        val resource = imageData.resourceTable
        if (resource != null) {
            val resIcons = ResourceHelper.findResources(resource, ResourceType.GROUP_ICON)?.firstOrNull()
            if (resIcons != null) {
                val hdr = GroupIconDirectory.read(resIcons.data)
                for (i in 0 until hdr.count) {
                    val grp = hdr.getEntry(i)
                    if (grp.width != 0 || grp.height != 0) continue

                    // An entry whose icon resource cannot be found is skipped.
                    val ico = ResourceHelper.findResources(resource, ResourceType.ICON, grp.id)?.firstOrNull() ?: continue
                    if (ico.data.isPngData()) {
                        icons += ico.data
                    } else {
                        // The header is 22 bytes long, so the data appended directly after it
                        // starts at byte 22.
                        val icoBytes = byteArrayOf(
                            0, 0,
                            1, 0,
                            1, 0,
                            0, 0,
                            0, 0,
                            0, 0,
                            0, 0,
                            0, 0, 0, 0,
                            22, 0, 0, 0
                        )
                        icons += icoBytes + ico.data
                    }
                }
            }
        }

        // Picks the largest image by byte count; on a tie, the first one found wins.
        return icons.maxByOrNull { it.size }
    }

    /**
     * Writes the default value and the value named at index 18 under the key at index 47 plus the
     * scheme. It then writes the command under subkey index 21: the quoted application path
     * followed by the text at index 66. Write failures are only logged, so the result is always
     * true.
     */
    fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, "${stringTable[47]}$urlScheme", "", "${stringTable[59]}$urlScheme${stringTable[36]}")
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, "${stringTable[47]}$urlScheme", stringTable[18], stringTable[8])
        writeRegistryValue(RegistryHive.RegistryHive_HKCU, "${stringTable[47]}$urlScheme${stringTable[21]}", "", "${joinArguments(listOf(applicationPath.path))}${stringTable[66]}")
        return true
    }

    fun unregisterUrlScheme(urlScheme: String): Boolean {
        // Like registerUrlScheme, this returns true even when the delete failed and was only
        // logged.
        deleteRegistryKey(RegistryHive.RegistryHive_HKCU, "${stringTable[90]}$urlScheme")
        return true
    }

    /**
     * Non-Windows systems always count as unrestricted; on Windows the native helper decides.
     */
    fun hasUnrestrictedConnection(): Boolean {
        if (AppEnvironment.isWindows) {
            if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
                return false
            }
        }
        return true
    }

    /**
     * The in-out length reference receives the number of chars written, and that number bounds the
     * returned string. Off Windows, returns an empty string.
     */
    fun getCurrentProcessPath(): String {
        return if (AppEnvironment.isWindows) {
            val processId = Kernel32.INSTANCE.GetCurrentProcessId()
            val processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, processId)
            val nameBuffer = CharArray(WinDef.MAX_PATH)
            val status = IntByReference(nameBuffer.size)
            Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, nameBuffer, status)
            Kernel32.INSTANCE.CloseHandle(processHandle)
            String(nameBuffer, 0, status.value)
        } else ""
    }

    /**
     * Off Windows, returns false without calling the native helper.
     */
    fun revealInExplorer(filename: String): Boolean = if (AppEnvironment.isWindows) NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename)) else false

    /**
     * Compares the first four bytes with the start of the PNG signature: byte 137 followed by
     * 'PNG'. Arrays of four bytes or fewer never match.
     */
    fun ByteArray.isPngData(): Boolean =
        size > 4 && this[0] == 137.toByte() && this[1] == 'P'.code.toByte() && this[2] == 'N'.code.toByte() && this[3] == 'G'.code.toByte()

    /**
     * Looked up once, on the first getCharset call, and reused after that.
     */
    private val defaultCharset: Charset by lazy { Charset.defaultCharset() }

    fun getCharset(): Charset = defaultCharset
}

/** The registry roots the code reads and writes. */
enum class RegistryHive(val rootKey: WinReg.HKEY) {
    /**
     * Each entry carries the JNA root handle that the registry calls use.
     */
    RegistryHive_HKCU(WinReg.HKEY_CURRENT_USER),
    RegistryHive_HKLM(WinReg.HKEY_LOCAL_MACHINE)
}

/**
 * Built by readShortcut, which never creates one with an empty target.
 */
data class ShortcutInfo(val target: String, val description: String)

/**
 * All three aliases name the same PathRegistry object, so calls through any of them share its
 * state.
 */
typealias WindowsShellHelper = PathRegistry
typealias WindowsIntegration = PathRegistry
typealias WindowsRegistry = PathRegistry
