/*
 * Describes downloadable feed items: a common interface for URL, size and checksum, the
 * serializable patch record with its install command and checks, the files a patch must leave, and
 * an install step's options and environment. The accessor methods return the matching properties.
 * Defaults let a feed entry leave out every field except the patch type and its two versions.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** What can be downloaded and checked after the download: a package or a patch. */
interface DownloadableItem {
    fun url(): String

    /**
     * Application answers with its size field, which is 0 when the feed omits it.
     */
    fun size(): Long

    /** The expected SHA-256 of the download as hex, if the feed gives it. */
    fun checksum(): String? = null
}

/**
 * A patch of the feed: it moves an installation of [applicationType] from [fromVersion] to [toVersion]. The patch
 * tool is run with [installCommand]; [checks] says which output means failure and which files it must leave.
 */
@Serializable
data class Application(
    val applicationType: String,
    val fromVersion: String,
    val toVersion: String,
    val name: String = "",
    val os: OperatingSystem = OperatingSystem.Linux,
    val isVisible: Boolean = true,
    val url: String = "",
    val size: Long = 0,
    val sha256: String? = null,
    val installCommand: List<String> = emptyList(),
    val checks: Checks? = null,
) : DownloadableItem {
    override fun url(): String = url

    override fun size(): Long = size

    override fun checksum(): String? = sha256

    /**
     * Returns the same value as size(); there is no separate download size field.
     */
    fun downloadSize(): Long = size

    fun installCommand(): List<String> = installCommand

    fun checks(): Checks? = checks

    /**
     * Both members default to empty, so an entry without checks decodes to no output patterns and
     * no files.
     */
    @Serializable
    data class Checks(val outputPatterns: OutputPatterns? = null, val files: List<PatchFileOp> = emptyList()) {
        fun outputPatterns(): OutputPatterns? = outputPatterns

        fun files(): List<PatchFileOp> = files
    }

    /** Patterns of the patch tool's output that mean it failed. */
    @Serializable
    data class OutputPatterns(val stdout: List<String> = emptyList(), val stderr: List<String> = emptyList()) {
        fun stdout(): List<String> = stdout

        fun stderr(): List<String> = stderr
    }
}

typealias Patch = Application

/** A file a patch must leave: its path in the installation and, if given, its size and SHA-256. */
@Serializable
data class PatchFileOp(val path: String, val size: Long? = null, val sha256: String? = null) {
    fun path(): String = path
}

/** A command of an install step: its install options and environment. */
@Serializable
data class InstallCommand(
    private val options: InstallOptions? = null,
    private val env: Map<String, String> = emptyMap()
) {
    fun options(): InstallOptions? = options

    fun env(): Map<String, String> = env

    /**
     * Returns a new command and leaves this one unchanged. A key that is already present takes the
     * new value, so env {A=1} with A to 2 becomes {A=2}.
     */
    fun withEnv(entry: Pair<String, String>): InstallCommand = copy(env = env + entry)
}
