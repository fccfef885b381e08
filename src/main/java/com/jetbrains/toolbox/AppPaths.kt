/*
 * Works out per-OS file locations (data, install, cache, updates, tools, bin and search folders)
 * as eagerly built properties of one shared object, and finds executables on a path list. All path
 * pieces come from a string table built first, and properties initialize in declaration order, so
 * each one may use only the strings and properties declared above it. The OS checks come from
 * AppSettings. An OS matching no branch makes error throw while the object is first loaded.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object AppPaths {

    // Encoded string table: two blocks, each chunk after the first is prefixed by its length
    private val strings = mutableListOf<String>().apply {
        // The first chunk has a fixed size of 13 and starts at index 0, because startPosition is
        // incremented from -1. After a chunk, the character just past it gives the next chunk's
        // length, and the loop's increment skips that length character. For example, after the
        // first chunk, startPosition is 13, the chunk size becomes the code of the character at
        // 13, and the next chunk starts at 14.
        var stringTable = ""
        var length = stringTable.length
        var chunkSize = 13
        var startPosition = -1
        var char = 83
        var secondBlock = false
        // With an empty table, the list gets 57 empty entries, so every index used below (0 to 56)
        // stays in range.
        if (stringTable.isEmpty()) { addAll(List(57) { "" }); return@apply }
        while (true) {
            startPosition++
            add(decodeString(char, toXorCharArray(stringTable.substring(startPosition, startPosition + chunkSize))))
            startPosition += chunkSize
            if (startPosition < length) {
                chunkSize = stringTable[startPosition].code
                continue
            }
            // The second block restarts with chunk size 8 and key 40, and the loop ends once that
            // block is used up.
            if (secondBlock) break
            stringTable = ""
            length = stringTable.length
            chunkSize = 8
            startPosition = -1
            char = 40
            secondBlock = true
        }
    }

    val homeDir = File(System.getProperty(strings[7]))
    /**
     * Windows and Linux prefer an environment variable and fall back to a path under the home
     * directory. macOS always builds its path from the home directory.
     */
    private val dataDirString = when {
        AppSettings.isWindows() -> System.getenv(strings[37]) ?: "${homeDir.canonicalPath}${strings[47]}"
        AppSettings.isMacOs() -> "${homeDir.canonicalPath}${strings[44]}"
        AppSettings.isLinux() -> {
            val dataHome = System.getenv(strings[31])
            dataHome ?: "${homeDir.canonicalPath}${strings[56]}"
        }
        else -> error(strings[48])
    }
    private val dataDir = File(dataDirString).resolve(strings[22]).resolve(strings[32])
    private val dataDirPath = dataDir.absolutePath

    /** The object itself, for callers written against an instance. */
    val instance: AppPaths get() = this
    val current: AppPaths get() = this
    fun dataPath() = dataDirPath
    fun rootDir() = homeDir

    /**
     * Each property such as homeDir already has a JVM getter named getHomeDir, so these functions
     * need distinct JVM names to avoid a signature clash.
     */
    @JvmName("homeDirFile") fun getHomeDir() = homeDir
    @JvmName("installDirFile") fun getInstallDir() = installDir
    fun defaultLocation(): String = installDir.path
    @JvmName("localDataPathString") fun getLocalDataPath() = localDataPath
    @JvmName("cacheDirFile") fun getCacheDir() = cacheDir
    @JvmName("cacheDirPathString") fun getCacheDirPath() = cacheDirPath
    @JvmName("updatesDirFile") fun getUpdatesDir() = updatesDir
    @JvmName("parentDirFile") fun getParentDir() = parentDir
    @JvmName("binDirFile") fun getBinDir() = binDir

    /**
     * The Windows branch reuses dataDirString, which must already be initialized above.
     */
    val installDir = when {
        AppSettings.isLinux() -> homeDir.resolve(strings[28]).resolve(strings[3]).resolve(strings[54])
        AppSettings.isWindows() -> File(dataDirString).resolve(strings[49]).resolve(strings[2]).resolve(strings[20]).resolve(strings[21])
        AppSettings.isMacOs() -> File(strings[0])
        else -> error(strings[51])
    }

    /**
     * On Windows, the path comes from the shell's known-folder lookup, with a home-relative
     * fallback when it returns null.
     */
    val localDataPath: String = when {
        AppSettings.isWindows() -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: "${homeDir.canonicalPath}${strings[24]}"
        AppSettings.isMacOs() -> "${homeDir.canonicalPath}${strings[53]}"
        AppSettings.isLinux() -> {
            val dataHome = System.getenv(strings[6])
            dataHome ?: "${homeDir.canonicalPath}${strings[42]}"
        }
        else -> error(strings[51])
    }
    private val secondaryPath = when {
        AppSettings.isWindows() -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: "${homeDir.canonicalPath}${strings[34]}"
        else -> ""
    }

    /**
     * Depends on localDataPath, so it must stay declared after it.
     */
    val cacheDir: File = File(localDataPath).resolve(strings[29]).resolve(strings[45])
    val backupDir: File = File(secondaryPath).resolve(strings[29]).resolve(strings[45])

    val cacheDirPath: String = cacheDir.absolutePath

    /**
     * On Windows, updates share the cache folder rather than getting their own.
     */
    val updatesDir = when {
        AppSettings.isLinux() -> File(System.getenv(strings[18]) ?: "${homeDir.canonicalPath}${strings[55]}")
        AppSettings.isMacOs() -> homeDir.resolve(strings[25]).resolve(strings[15])
        AppSettings.isWindows() -> cacheDir
        else -> error(strings[51])
    }

    private val toolsDir = when {
        AppSettings.isLinux() -> File(System.getenv(strings[1]) ?: "${strings[10]}${System.getProperty(strings[38])}")
        AppSettings.isMacOs() -> homeDir.resolve(strings[36]).resolve(strings[8])
        AppSettings.isWindows() -> homeDir
        else -> error(strings[51])
    }

    val downloadsDir = homeDir.resolve(strings[33])

    /**
     * On macOS, this climbs two levels up from the path in the system property.
     */
    val parentDir: File = when {
        AppSettings.isWindows() -> AppSettings.getDataDirectory().parentFile
        AppSettings.isMacOs() -> File(System.getProperty(strings[52])).parentFile.parentFile
        else -> File(System.getProperty(strings[5]))
    }

    val binDir: File = when {
        AppSettings.isMacOs() -> parentDir.resolve(strings[50]).resolve(strings[27]).resolve(strings[43])
        else -> parentDir.resolve(strings[23])
    }

    /**
     * Only env directories whose subfolder exists are kept, and installDir is appended last
     * without any existence check.
     */
    val searchDirs = (getEnvDirs().map { File(it, strings[39]) }.filter { it.exists() } + installDir)

    val userDir = File(System.getProperty(strings[16]))

    /**
     * An unset or empty variable yields the defaults unchecked. Otherwise, entries must be
     * non-empty, contain '/', be unique and exist.
     */
    private fun getPathEntries(env: String, vararg defaults: String): List<File> {
        val envVal = System.getenv(env)
        return if (envVal.isNullOrEmpty()) {
            defaults.map { File(it) }
        } else {
            envVal.split(*charArrayOf())
                .filter { it.isNotEmpty() && it.contains('/') }
                .distinct()
                .map { File(it) }
                .filter { it.exists() }
        }
    }

    fun getEnvDirs(): List<File> = getPathEntries(strings[46], strings[13], strings[11])

    /**
     * An existing path is returned as is. Otherwise, each path-list directory is tried, with each
     * Windows extension appended in turn. When AppInfo.flag() is null, only the first extension
     * and the first directory are tried.
     */
    fun findExecutable(executable: String): File? {
        val nt = AppInfo.flag() != null
        val executableFile = File(executable)
        if (executableFile.exists()) return executableFile

        val paths = System.getenv(strings[12]).split(File.pathSeparator)
        paths.forEach {
            var pathExecutable = File(it, executable)
            if (AppSettings.isWindows()) {
                val extensions = System.getenv(strings[19]).split(File.pathSeparator)
                for (pathExt in extensions) {
                    pathExecutable = File(it, executable + pathExt)
                    if (pathExecutable.exists()) return pathExecutable
                    if (!nt) break
                }
            }

            if (pathExecutable.exists()) return pathExecutable
            if (!nt) return null
        }
        return null
    }


    /**
     * Each character is XORed with i xor a key chosen by its position mod 7; for example, position
     * 9 uses 107. Interning makes equal results share one instance.
     */
    private fun decodeString(i : Int, c: CharArray): String {
        for (indexOne in c.indices) {
            val j = when (indexOne % 7) {
                0 -> 103
                1 -> 106
                2 -> 107
                3 -> 78
                4 -> 72
                5 -> 63
                else -> 55
            }
            c[indexOne] = (c[indexOne].code.xor(i.xor(j))).toChar()
        }
        return String(c).intern()
    }

    /**
     * Only one-character chunks get an extra XOR with '7'. Longer chunks pass through unchanged.
     */
    private fun toXorCharArray(s: String): CharArray {
        val c = s.toCharArray()
        if (c.size < 2) {
            c[0] = (c[0].code xor '7'.code).toChar()
        }
        return c
    }
}

/**
 * These are alternate names for the same object and add no new type.
 */
typealias ToolboxPaths = AppPaths
typealias SystemPaths = AppPaths
typealias InstallPaths = AppPaths
