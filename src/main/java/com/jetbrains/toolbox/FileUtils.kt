/*
 * Provides file and path helpers for installed tools. FilePaths derives sibling files beside an
 * item: its vmoptions file, a backup and a configuration copy. It also edits a vmoptions file
 * through a parse, modify and save block. FileUtils copies, moves, deletes, sizes and validates
 * file trees, formats byte counts, reads key–value files, expands variables in paths and builds
 * icon data URIs. Its message text, patterns and units come from a string pool that initStatics
 * decodes during object initialization, before any lateinit field is read.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import java.io.ByteArrayInputStream
import java.io.FilenameFilter
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * FilePaths reads this table by fixed index to build file-name suffixes and the config root, so
 * the order of entries matters.
 */
private val stringTable: Array<String> = Array(10) { "" }

/**
 * Appends two decodeSegments runs to one list in order, so the second run's entries follow the
 * first run's entries. Both runs start with a segment length of 6 and differ only in their key, 93
 * and then 3.
 */
private fun decodeStringTable(): Array<String> = mutableListOf<String>().apply {
    decodeSegments("", '\u0006', 93, this)
    decodeSegments("", '\u0006', 3, this)
}.toTypedArray()

object FilePaths {
// The parsed options are saved back to the same file only after block returns. If parsing or block
// throws, the file is left untouched.
fun withVmOptions(file: File, block: (VmoptionsFile) -> Unit) {
    val vmoptions = VmoptionsFile.parser.parse(file)
    block(vmoptions)
    vmoptions.save(file)
}

// Evaluated once when FilePaths initializes; the middle piece is included only on Windows.
val configRoot: String =
    "${stringTable[9]}${if (PlatformInfo.isWindows) stringTable[1] else ""}${stringTable[7]}"

fun vmOptionsKey(): String = configRoot

/**
 * Returns the canonical common root of [configPath] and [systemPath] when both sit directly
 * below the same directory, otherwise an empty string.
 */
fun resolveCanonicalPath(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank()) return ""
    if (systemPath.isNullOrBlank()) return ""

    // File(path).path collapses repeated separators and drops a trailing one, so both strings can
    // be compared character by character.
    val normalize: (String) -> String = { path -> File(path).path }
    val config = normalize(configPath)
    val system = normalize(systemPath)
    // commonPrefixWith gives the longest shared character prefix. The result is non-empty only if
    // config is exactly that prefix plus one table suffix and system is the prefix plus another.
    val prefix = config.commonPrefixWith(system)

    return if (config == "$prefix${stringTable[8]}" && system == "$prefix${stringTable[0]}") {
        // canonicalPath resolves "." and ".." and can throw IOException, which reaches the caller.
        File(prefix.trimEnd(*charArrayOf())).canonicalPath
    } else ""
}

// The name is item.file's name plus a table suffix, in the same directory. If parentFile is null,
// File(null, name) resolves relative to the working directory.
fun vmOptionsFile(item: ItemBase): File {
    val sourceFile = item.file
    return FileCopier.resolveFile(sourceFile.parentFile, "${sourceFile.name}${stringTable[5]}")
}

// Uses the same sibling-naming scheme as vmOptionsFile, with a different suffix.
fun getBackupFile(item: ItemBase): File {
    val sourceFile = item.file
    return FileCopier.resolveFile(sourceFile.parentFile, "${sourceFile.name}${stringTable[2]}")
}

/** The directory beside [item] that holds its own copy of the tool's configuration. */
fun getTempFileFor(item: ItemBase): File {
    val sourceFile = item.file
    return FileCopier.resolveFile(sourceFile.parentFile, "${sourceFile.name}${stringTable[3]}")
}

/** Deletes [dir] and everything below it, handing each path that can't be deleted to [onFailure]. */
fun cleanup(dir: File, onFailure: (File, Throwable) -> Unit) {
    // walkBottomUp yields children before their directory, so each directory is already empty when
    // its turn comes. When a child fails, onFailure is called and the walk goes on; the parent's
    // delete then fails too and is reported as well.
    for (file in dir.walkBottomUp()) {
        try {
            Files.deleteIfExists(file.toPath())
        } catch (e: Throwable) {
            onFailure(file, e)
        }
    }
}
}

// Strings are stored as length-prefixed segments, each XOR-ed with a per-blob key and a seven-step cycle.
private fun decodeSegments(data: String, firstLength: Char, key: Int, out: MutableList<String>) {
    val cycle = intArrayOf(93, 103, 79, 103, 105, 122, 48)
    // Only the first segment length is passed in; each later length is the char code stored just
    // before its segment.
    var length = firstLength.code
    var index = 0
    while (true) {
        // substring throws if a stored length runs past the end of data.
        val chars = data.substring(index, index + length).toCharArray()
        // A one-char segment gets an extra XOR with 0x30 before the shared mask is applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        for (i in chars.indices) {
            // The mask repeats every seven positions. For example, with key 93 the char at
            // position 0 is XOR-ed with 93 xor 93 = 0 and is left unchanged.
            chars[i] = (chars[i].code xor (key xor cycle[i % 7])).toChar()
        }
        out.add(String(chars).intern())
        index += length
        // Decoding stops once index reaches the end of data, right after the last segment.
        if (index >= data.length) return
        length = data[index].code
        index++
    }
}

fun File.resolveFile(path: String): File = File(this, path)

/** Empties this directory and keeps it; a path that can't be deleted throws. */
fun File.cleanDirectory() {
    // listFiles returns null for a non-directory or on an I/O error, and then nothing is deleted.
    // The first failure in any child is rethrown, which stops the remaining deletions.
    listFiles()?.forEach { FilePaths.cleanup(it) { _, e -> throw e } }
}

/** A detected Windows IDE instance (VisualStudio2017Instance), known by its instance id. */
interface FeedEntry {
    val vsId: String
}

object FileUtils {

private lateinit var digestProperties: Array<KProperty<*>>

private lateinit var dateFormatter: DateTimeFormatter

private lateinit var validFileNamePattern: Regex

private lateinit var nameCleanupPattern: Regex

private lateinit var pathNormalizePattern: Regex

/**
 * Maps an executable to its icon data URI. Entries are never removed here, and failed lookups are
 * not stored, so they are tried again on the next call.
 */
private val hashCache = ConcurrentHashMap<File, String>()

private lateinit var runtimeInfoLazy: Lazy<NamedValue>

/**
 * Built on first read through primaryDigest, which passes the stored KProperty to getValue; every
 * later read returns the same MessageDigest instance.
 */
private val primaryDigestLazy: DigestHolder by lazy { DigestHolder(stringPool[94]) }

private val secondaryDigestLazy: DigestHolder by lazy { DigestHolder(stringPool[85]) }

private lateinit var stringPool: Array<String>

/**
 * Kotlin runs property initializers in declaration order, so this runs once when FileUtils is
 * first used, before any lateinit field is read.
 */
private val staticsInitialized: Unit = initStatics()

// Decodes the string table first, then sets up everything that depends on it.
private fun initStatics() {
    // Sized for 109 entries; count moves forward by one for each decoded chunk.
    val decoded = Array(109) { "" }
    var count = 0
    var encoded = ""
    var encodedLength = "".length
    var chunkLength = '\u0010'
    var position = -1
    // Each chunk's length is the char stored just before it. The first blob is decoded with key
    // 109. When it runs out, the state is reset to the second blob, which is decoded with key 97
    // at stage 0, and the loop ends when that blob runs out.
    outer@ while (true) {
        var key = 109
        position++
        if (encoded.isEmpty()) break@outer
        var chunk = encoded.substring(position, position + chunkLength.code)
        var stage = -1
        while (true) {
            val value = decodeString(key, unmaskChars(chunk))
            if (stage == 0) {
                decoded[count++] = value
                position += chunkLength.code
                if (position < encodedLength) {
                    chunkLength = encoded[position]
                } else {
                    break@outer
                }
            } else {
                decoded[count++] = value
                position += chunkLength.code
                if (position < encodedLength) {
                    chunkLength = encoded[position]
                    continue@outer
                }
                encoded = ""
                encodedLength = "".length
                chunkLength = '\u0002'
                position = -1
            }
            key = 97
            position++
            chunk = encoded.substring(position, position + chunkLength.code)
            stage = 0
        }
    }
    stringPool = decoded
    // These property references are the KProperty arguments that primaryDigest and secondaryDigest
    // pass to their lazy delegates.
    digestProperties = arrayOf<KProperty<*>>(::primaryDigest, ::secondaryDigest)
    // Uses the system default zone, so formatted instants show local time.
    dateFormatter = DateTimeFormatter.ofPattern(stringPool[56]).withZone(ZoneId.systemDefault())
    // The pattern ends with a '$' anchor, and one extra pool piece is added only on Windows.
    validFileNamePattern = Regex(
        StringBuilder().append(stringPool[15])
            .append(if (AppSettings.isWindows) stringPool[108] else "")
            .append('$').toString()
    )
    nameCleanupPattern = Regex(stringPool[42])
    pathNormalizePattern = Regex(stringPool[43])
    runtimeInfoLazy = lazy { RuntimeInfoReader() }
}

fun resolveFile(dir: File, path: String): File = dir.resolveFile(path)

@get:JvmName(name = "directoryExistsAndNotEmpty")
public val File.directoryExistsAndNotEmpty: Boolean
    get() {
        if (!this.isDirectory) return false
        // use closes the stream. Reading one entry is enough to answer, so the directory is never
        // fully listed.
        return Files.newDirectoryStream(this.toPath()).use { it.iterator().hasNext() }
    }

public val getDateFormatter: DateTimeFormatter
    get() = dateFormatter

// Returns the only entry with the given id, or null when there is none or more than one.
fun findByVsId(localDetectedFeed: List<FeedEntry>, vsId: String): FeedEntry? {
    return localDetectedFeed.singleOrNull { it.vsId == vsId }
}

fun copyLastModified(fromFile: File, toFile: File) {
    val lastModified = fromFile.lastModified()
    // File.lastModified returns 0L for a missing file or on an error, and 0L still passes this
    // check.
    if (lastModified >= 0L) {
        toFile.setLastModified(lastModified)
    }
}

fun copyTree(sourcePath: File, targetPath: File, preserveLastModified: Boolean = false) {
    try {
        // Only a directory source creates the target root beforehand. For a file source, the
        // walk's relative path is empty, so the target is targetPath itself.
        if (sourcePath.isDirectory && !targetPath.exists()) {
            targetPath.mkdirs()
        }
        for (file in sourcePath.walkTopDown()) {
            val target = targetPath.resolveFile(file.toRelativeString(sourcePath))
            if (!file.isDirectory) {
                // COPY_ATTRIBUTES carries timestamps, and NOFOLLOW_LINKS copies a symlink as a
                // link. Without REPLACE_EXISTING, an existing target throws
                // FileAlreadyExistsException, which leads to the fallback below.
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            } else {
                // A top-down walk lists each directory before its contents, so the directory is
                // created before any file is copied into it.
                target.mkdirs()
            }
        }
        if (preserveLastModified) {
            // Only the root's time is set here; files already get theirs from COPY_ATTRIBUTES.
            copyLastModified(sourcePath, targetPath)
        }
        return
    } catch (e: Throwable) {
        val builder = StringBuilder()
        Logger.error(e, builder.append(stringPool[39]).append(sourcePath).append(stringPool[18]).append(targetPath).append(stringPool[33]).append(e.message).append(stringPool[45]).toString())
        // Any failure is logged and then retried with copyRecursively. That call does not
        // overwrite by default, so an existing file makes it throw to the caller.
        sourcePath.copyRecursively(targetPath)
    }
}

fun directorySize(directory: File): Long {
    var size = 0L
    // walkFileTree does not follow symlinks by default, and directories add nothing to the total.
    // The default visitFileFailed rethrows, so one unreadable file aborts the whole count.
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun formatBytes(bytes: Long, precision: Int = 0): String {
    return formatScaledSize(bytes.toDouble(), precision)
}

/**
 * Divides by 1024 until the value drops below 1024, then uses that step's unit. For example, 1536
 * with precision 1 stops after one division at 1.5 and takes the second unit. A value still large
 * after four divisions gets stringPool[31] as its unit. String.format uses the default locale, so
 * the decimal separator can differ between machines.
 */
fun formatScaledSize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var value = volume
    val units: List<String> = if (withSpace) {
        listOf(stringPool[13], stringPool[50], stringPool[93], stringPool[57])
    } else {
        listOf("", "", "", "")
    }
    for (unit in units) {
        if (value < 1024) {
            val builder = StringBuilder()
            val format = StringBuilder().append(stringPool[62]).append(precision).append('f').toString()
            val formatted = String.format(format, value)
            return builder.append(formatted).append(unit).toString()
        }
        value /= 1024.0
    }
    val builder = StringBuilder()
    val format = StringBuilder().append(stringPool[107]).append(precision).append('f').toString()
    val formatted = String.format(format, value)
    return builder.append(formatted).append(if (withSpace) stringPool[31] else "").toString()
}

fun isValidFileName(filename: String): Boolean {
    if (filename.isEmpty()) return false
    // The empty check and the 140-char cap apply before the pattern is tried.
    if (filename.length > 140) return false
    return validFileNamePattern.matches(filename)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    // renameTo can fail across file systems or when the target already exists; each fallback below
    // runs only after the step before it fails.
    if (sourcePath.renameTo(targetPath)) return
    if (AppSettings.isWindows) {
        // 1 = MOVEFILE_REPLACE_EXISTING
        if (Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1L))) return
        val builder = StringBuilder()
        // The message includes the Win32 error text read right after the failed call.
        Logger.error(builder.append(stringPool[60]).append(sourcePath).append(stringPool[8]).append(targetPath).append(stringPool[64]).append(Kernel32Util.getLastErrorMessage()).toString())
    }
    if (!copyAsLastAttempt) {
        val builder = StringBuilder()
        throw Exception(builder.append(stringPool[105]).append(sourcePath).append(stringPool[18]).append(targetPath).toString())
    } else {
        try {
            // The source's timestamp is kept on the copy before the source is removed.
            copyTree(sourcePath, targetPath, true)
            sourcePath.deleteRecursively()
            return
        } catch (e: Throwable) {
            val builder = StringBuilder()
            throw Exception(builder.append(stringPool[81]).append(sourcePath).append(stringPool[18]).append(targetPath).append(stringPool[33]).append(e.message).toString(), e)
        }
    }
}

fun resolveWithinRoot(rootDirectory: File, relativePath: String): File {
    if (relativePath.contains(stringPool[44]) || relativePath.contains("")) {
        val message = StringBuilder().append(stringPool[70]).append(relativePath).toString()
        throw IllegalStateException(message)
    }
    // An absolute path is rejected before it is joined, because File(root, path) would not keep it
    // under root.
    if (File(relativePath).isAbsolute) {
        val message = StringBuilder().append(stringPool[63]).append(relativePath).toString()
        throw IllegalStateException(message)
    }
    // Canonical forms resolve ".." and symlinks, so the check compares real locations; on Windows
    // the comparison ignores case.
    val canonicalPath = File(rootDirectory, relativePath).canonicalPath
    val rootCanonicalPath = rootDirectory.canonicalPath
    if (!canonicalPath.startsWith(rootCanonicalPath, AppSettings.isWindows)) {
        val message = StringBuilder().append(stringPool[0]).append(canonicalPath).append(stringPool[52]).append(rootDirectory.path).append('\'').toString()
        throw IllegalStateException(message)
    } else {
        return File(canonicalPath)
    }
}

fun findSingleFile(directory: File): File {
    // The filter keeps only subdirectories. A result of none or of several throws, and a null from
    // listFiles throws its own message.
    val files = directory.listFiles(FilenameFilter { dir, name -> File(dir, name).isDirectory })
    if (files != null) {
        if (files.isEmpty()) {
            val message = StringBuilder().append(stringPool[68]).append(directory).append('\'').toString()
            throw IllegalStateException(message)
        }
        if (files.size > 1) {
            val message = StringBuilder().append(stringPool[26]).append(directory).append(stringPool[61]).append(files.joinToString { it.name }).toString()
            throw IllegalStateException(message)
        }
        return files.first()
    } else {
        val message = StringBuilder().append(stringPool[96]).append(directory).append(stringPool[27]).toString()
        throw IllegalStateException(message)
    }
}

fun deleteRecursively(path: File) {
    path.deleteRecursively()
}

fun parseJson(buf: ByteArray, contextMoniker: String): JsonObject {
    // use closes the stream even if reading the JSON throws.
    return ByteArrayInputStream(buf).use {
        JsonParser.readJson(it)
    }
}

fun serializeJson(json: JsonObject): String {
    return JsonParser.serialize(json)
}

fun readKeyValueFile(file: File): Map<String, String> {
    // LinkedHashMap keeps the file's order. A repeated key overwrites the earlier value but keeps
    // its first position.
    val map = LinkedHashMap<String, String>()
    if (file.exists()) {
        for (line in file.readLines()) {
            if (!line.startsWith("")) {
                if (line.isNotEmpty()) {
                    // A header line: the expected one is skipped, any other ends the reading.
                    if (pathNormalizePattern.matchEntire(line) != null) {
                        if (line == stringPool[24]) continue
                        return map
                    }
                    // With limit 2, everything after the first separator, including further
                    // separators, stays in the value.
                    val parts = line.split(*charArrayOf(), limit = 2)
                    if (parts.size != 2) {
                        Logger.warn(StringBuilder().append(stringPool[106]).append(file).append(stringPool[88]).append(line).toString())
                        continue
                    }
                    map.put(parts[0], parts[1])
                }
            }
        }
    }
    return map
}

fun toRootRelativePath(path: String): String {
    val placeholder = stringPool[104]
    val canonicalPath = AppPaths.instance.homeDir.canonicalPath
    return canonicalRelativePath(
        File(path.replace(placeholder, canonicalPath).replace(stringPool[6], "").replace(stringPool[36], ""))
    )
}

fun canonicalRelativePath(file: File): String {
    val canonicalPath = file.canonicalPath
    val result: String
    if (!AppSettings.isWindows) {
        val homeCanonicalPath = AppPaths.instance.homeDir.canonicalPath
        // replace removes the home path wherever it occurs, not only as a prefix. For example,
        // with home /home/u, /home/u/tools/a becomes /tools/a. On Windows the canonical path is
        // returned unchanged.
        result = canonicalPath.replace(homeCanonicalPath, "")
    } else {
        result = canonicalPath
    }
    return result
}

fun getExecutableFingerprint(exePath: File): String {
    var cached: String? = hashCache.get(exePath)
    if (cached == null) {
        val iconBytes: ByteArray = try {
            // A null icon returns an empty string without caching, so the lookup runs again on the
            // next call.
            PathRegistry.extractIconBytes(exePath) ?: return ""
        } catch (e: Throwable) {
            Logger.warn(e, StringBuilder().append(stringPool[87]).append(exePath).toString())
            return ""
        }
        // The image type chosen for the data URI depends on whether the icon bytes are PNG data.
        val imageType = if (with(PathRegistry) { iconBytes.isPngData() }) stringPool[17] else stringPool[41]
        val dataUri = StringBuilder().append(stringPool[76]).append(imageType).append(stringPool[78]).append(Base64.getEncoder().encodeToString(iconBytes)).toString()
        // putIfAbsent returns the value another thread stored first, so every caller ends up with
        // the same string; null means this call's value was stored.
        cached = hashCache.putIfAbsent(exePath, dataUri)
        if (cached == null) cached = dataUri
    }
    return cached
}

fun protocolOf(remoteUrl: String): String? {
    // Prefixes are tested in order and the first match wins; no match returns null.
    val protocol: String? = if (remoteUrl.startsWith(stringPool[30])) {
        stringPool[38]
    } else if (remoteUrl.startsWith(stringPool[51])) {
        stringPool[48]
    } else if (remoteUrl.startsWith(stringPool[84])) {
        stringPool[32]
    } else if (remoteUrl.startsWith(stringPool[49])) {
        stringPool[82]
    } else {
        null
    }
    return protocol
}

fun sanitizeName(string: String): String {
    if (string.isEmpty()) return ""
    // Matches of the cleanup pattern are removed, then the result is cut to 90 chars.
    return nameCleanupPattern.replace(string, "").trimStart(*charArrayOf()).trimEnd(*charArrayOf()).take(90)
}

fun bytesToText(bytes: ByteArray?): String {
    // Each byte becomes two lowercase hex digits, and a negative byte is shown unsigned, so -1
    // becomes "ff". A null array gives an empty string.
    if (bytes != null) return bytes.joinToString("") { "%02x".format(it) }
    return ""
}

fun <T> List<T>.sameElements(other: List<T>): Boolean {
    // Elements are compared pairwise in order, so [1, 2] and [2, 1] are not the same.
    if (this.size != other.size) return false
    val pairs = this.zip(other)
    for (pair in pairs) {
        if (pair.first != pair.second) {
            return false
        }
    }
    return true
}

fun parseQuery(uri: URI): Map<String, String> {
    val query = uri.query
    if (query != null) {
        val pairs = ArrayList<List<String>>()
        for (param in query.split("")) {
            val parts = param.split("")
            val decoded = ArrayList<String>(parts.size)
            for (part in parts) {
                // Each part is URL-decoded as UTF-8, so "+" becomes a space.
                decoded.add(URLDecoder.decode(part, Charsets.UTF_8))
            }
            // Only pieces with exactly two parts are kept; a repeated key keeps its last value.
            if (decoded.size == 2) {
                pairs.add(decoded)
            }
        }
        val result = LinkedHashMap<String, String>()
        for (pair in pairs) {
            result.put(pair[0], pair[1])
        }
        return result
    } else {
        return emptyMap()
    }
}

fun normalizeSlashes(path: String): String {
    val firstPattern = Regex(stringPool[91])
    // Group 1 is the variable name. The whole match is passed as the default, so an unknown
    // variable stays as written, and the second pattern then runs on the already expanded text.
    val intermediate = firstPattern.replace(path) { getEnvironmentValue(it.groupValues[1], it.value) }
    val secondPattern = Regex(stringPool[55])
    return secondPattern.replace(intermediate) { getEnvironmentValue(it.groupValues[1], it.value) }
}

fun getEnvironmentValue(name: String, defaultValue: String): String {
    if (AppSettings.isWindows) {
        if (name == stringPool[72]) {
            val value: String = System.getenv(stringPool[97])
            return value
        }
    }

    // Lookup order is the process environment, then resolveDefaultPath's home-based path, then the
    // caller's default.
    var value: String? = System.getenv(name)
    if (value == null) {
        value = resolveDefaultPath(name)
    }
    if (value == null) {
        value = defaultValue
    }
    return value
}

private fun resolveDefaultPath(name: String): String? {
    // Only three names map to paths under the home directory; any other name returns null.
    when (name) {
        stringPool[7] -> {
            return AppPaths.instance.homeDir.resolveFile(stringPool[1]).absolutePath
        }
        stringPool[59] -> {
            val file = AppPaths.instance.homeDir
            return file.resolveFile(stringPool[10]).resolveFile(stringPool[77]).absolutePath
        }
        stringPool[99] -> {
            return AppPaths.instance.homeDir.resolveFile(stringPool[40]).absolutePath
        }
    }
    return null
}

public val runtimeInfo: NamedValue
    get() = runtimeInfoLazy.value

public val primaryDigest: MessageDigest
    get() = primaryDigestLazy.getValue(null, digestProperties[0])

public val secondaryDigest: MessageDigest
    get() = secondaryDigestLazy.getValue(null, digestProperties[1])

fun digestBytes(data: ByteArray): ByteArray {
    // Uses the shared primaryDigest instance; digest() resets it after returning the hash.
    val digest = primaryDigest.digest(data)
    return digest
}

private fun unmaskChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char chunk gets this extra XOR with 0xA; longer chunks are returned unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xA).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    val length = chars.size
    var index = 0
    while (true) {
        if (length <= index) {
            return String(chars).intern()
        }
        val current = chars[index]
        // The mask depends on position modulo 7 and is combined with key; the chars are changed in
        // place and the result is interned.
        val mask = when (index % 7) {
            0 -> 113
            1 -> 92
            2 -> 91
            3 -> 104
            4 -> 75
            5 -> 66
            else -> 10
        }
        chars[index] = (current.code xor (key xor mask)).toChar()
        index++
    }
}

/**
 * These short names forward to the functions above; copy uses copyTree's default, which does not
 * copy the root's timestamp.
 */
fun copy(sourcePath: File, targetPath: File) = copyTree(sourcePath, targetPath)

fun move(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean) = moveFile(sourcePath, targetPath, copyAsLastAttempt)

fun delete(path: File) = deleteRecursively(path)

fun resolve(dir: File, path: String) = resolveFile(dir, path)

fun encode(bytes: ByteArray?) = bytesToText(bytes)

fun digest(data: ByteArray) = digestBytes(data)

fun shortenPath(path: String) = toRootRelativePath(path)

fun queryParameters(uri: URI) = parseQuery(uri)
}

/**
 * Both aliases name the same object, so FileCopier.resolveFile and CommonUtils calls reach
 * FileUtils.
 */
typealias FileCopier = FileUtils
typealias CommonUtils = FileUtils
