/*
 * Installs a product build described by a FeedItem into a working directory. It prefers a chain of
 * downloaded patches and falls back to downloading and unpacking the full archive. persistState
 * runs installNoUpdate and, unless that failed, records the target as JSON in the state file.
 * installNoUpdate reads that file to skip work when the same build is present, empties the
 * directory, then tries applyPatches and, if that does not succeed, downloadPatch. Both download
 * paths go through downloadItem, stage files in a temporary directory that is deleted afterwards,
 * and report to the same progress reporter, while helper failures are thrown and turned into
 * InstallResult values by installNoUpdate.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.DownloadService
import com.jetbrains.toolbox.model.DownloadableItem
import com.jetbrains.toolbox.model.ModelJson
import com.jetbrains.toolbox.model.Patch
import com.jetbrains.toolbox.model.FeedItem

import java.io.File
import java.nio.file.Files

import org.tinylog.kotlin.Logger

/**
 * A null patches value means no patch chain is attempted and installNoUpdate goes straight to the
 * full download.
 */
class PatchInstaller(
    private val target: FeedItem,
    private val patches: GraphNode?,
    private val workDir: File,
    private val stateFile: File,
    private val progress: ProgressReporter,
    private val settingsStore: SettingsStore,
    private val serviceClient: ServiceClient,
    private val listeners: List<PipelineStepHandler>
) {
    /**
     * Installs the target version [target] into [workDir] and, unless that failed, stores [target]
     * in the state file [stateFile].
     *
     * Potential outcomes:
     * - InstallResult(ALREADY_HERE): nothing was installed
     * - InstallResult(SUCCEEDED): the target version is now installed in [workDir]
     * - InstallResult(FAILED): the installation failed
     * If the state file cannot be written, the installation status is kept and the message
     * describes the write failure.
     */
    suspend fun persistState(): InstallResult {
        // The state file is rewritten after any non-failed result, so it is also rewritten when
        // the result is ALREADY_HERE and nothing was installed.
        val result = installNoUpdate()
        if (result.status() == InstallStatus.FAILED) {
            return result
        }

        try {
            stateFile.writeText(ModelJson.json().encodeToString(FeedItem.serializer(), target))
        } catch (e: Throwable) {
            return InstallResult(
                    result.status(),
                    "${strings[30]}$stateFile${strings[39]}${e.message}",
                    result.preparedState(),
                    false)
        }

        Logger.info("${strings[0]}${target.productCode()} ${target.versionName()}${strings[38]}$workDir.")

        return result
    }

    /**
     * Performs all necessary steps to install the target version but stops short of updating the
     * install state file.
     */
    suspend fun installNoUpdate(): InstallResult {
        // A missing state file and one that cannot be parsed are handled alike: currentState stays
        // null and a fresh install follows, with the parse error only logged.
        var currentState: FeedItem? = null
        if (stateFile.exists()) {
            try {
                currentState =
                        JsonUtils.json().decodeFromString(
                            FeedItem.serializer(),
                                stateFile.readText()
                        )
            } catch (e: Throwable) {
                Logger.warn(e, "${strings[17]}$stateFile")
            }
        }

        // ALREADY_HERE needs both the same product and the same build, and a different product
        // skips these checks entirely.
        if (currentState != null && currentState.isSameProduct(target)) {
            if (InstallVerifier.isSameBuild(currentState, target)) {
                Logger.info(strings[45])
                return InstallResult(InstallStatus.ALREADY_HERE)
            }

            if (patches == null || patches.patchList().isEmpty()) {
                Logger.warn(strings[57])
            }

            Logger.error("${strings[36]}$workDir")
        }

        try {
            // The directory is emptied before any patching or download, and if that fails the
            // result carries no prepared state.
            recreateDirectory()
        } catch (e: Throwable) {
            Logger.warn("${strings[34]}${e.message}")
            return InstallResult(
                    InstallStatus.FAILED,
                    "${strings[12]}${e.message}")
        }

        // preparedState is NO_PATCHES without a patch chain, otherwise the FAILED or
        // FAILED_DOWNLOAD patch outcome, and it travels into the final result so callers can tell
        // why the full download ran.
        val preparedState: PatchResult =
                if (patches == null) {
                    PatchResult.NO_PATCHES
                } else {
                    val patchedSuccessfully =
                            try {
                                // applyPatches reports per-patch download and apply failures by
                                // return value, so a throw here comes from other paths such as
                                // cancellation; it ends the install as FAILED instead of falling
                                // back.
                                applyPatches(patches)
                            } catch (e: Throwable) {
                                Logger.error("${strings[29]}${e.message} $patches")
                                return InstallResult(
                                        InstallStatus.FAILED,
                                        e.message ?: strings[21],
                                        PatchResult.FAILED_DOWNLOAD)
                            }

                    if (patchedSuccessfully == PatchResult.SUCCEEDED) {
                        // A successful patch run returns at once, so downloadPatch is skipped.
                        return InstallResult(InstallStatus.SUCCEEDED, "", patchedSuccessfully)
                    }

                    Logger.error(
                        "${strings[42]}${if (patchedSuccessfully == PatchResult.FAILED_DOWNLOAD) strings[32] else strings[1]}${strings[2]}"
                    )

                    try {
                        // The directory is cleaned again so files left by the partial patch run
                        // are gone before the full archive is unpacked.
                        recreateDirectory()
                    } catch (e: Throwable) {
                        Logger.warn("${strings[12]}${e.message}")
                        return InstallResult(
                                InstallStatus.FAILED,
                                "${strings[12]}${e.message}")
                    }

                    patchedSuccessfully
                }

        try {
            // Reached with NO_PATCHES or a failed patch outcome; when the throwable has no
            // message, a fixed message from the table is used instead.
            downloadPatch()
        } catch (e: Throwable) {
            return InstallResult(
                    InstallStatus.FAILED,
                    e.message ?: strings[50],
                    preparedState)
        }

        return InstallResult(InstallStatus.SUCCEEDED, "", preparedState)
    }

    /**
     * Creates a message to describe the installation step that gets shown in the progress indicator.
     * Leads by the name of the product.
     */
    private fun formatMessage(action: String): String {
        // An empty qualifier avoids a double space, so display name "Name" with action
        // "Installing" gives "Name Installing", while qualifier "EAP" gives "Name EAP Installing".
        return if (target.qualifier() == "") {
            "${target.displayName()} $action"
        } else {
            "${target.displayName()} ${target.qualifier()} $action"
        }
    }

    /**
     * Cleans and creates the target directory.
     */
    private fun recreateDirectory() {
        val targetDir = workDir

        try {
            // Any cleaning error is wrapped with the directory path and handed to ErrorReporter,
            // and installNoUpdate catches it as a Throwable.
            targetDir.cleanDirectory()
        } catch (t: Throwable) {
            Logger.info(t, "${strings[7]}$targetDir ${t.message}")
            return ErrorReporter.throwWithCause("${strings[28]}$targetDir", t)
        }

        // The return value of mkdirs is ignored because it is also false when the directory
        // already exists, so the existence check below decides success.
        targetDir.mkdirs()

        if (!targetDir.exists()) {
            Logger.info("${strings[10]}$targetDir")
            return ErrorReporter.throwWithCause("${strings[27]}$targetDir")
        }
    }

    /**
     * Downloads the given [downloadableItem] to [downloadedFile], reports 'in progress' status
     * of the download using [myProgress] and verifies the downloaded file.
     */
    internal suspend fun downloadItem(
        session: DownloadHost,
        downloadableItem: DownloadableItem,
        downloadedFile: File,
        myProgress: ProgressReporter
    ) {
        // This local target is the URL and shadows the class property, so inside this method
        // target does not mean the FeedItem.
        val target = downloadableItem.url()
        Logger.info("${strings[11]}$downloadableItem")
        // The authorization header is built per item from the session, service client and
        // settings.
        val authorization = DownloadService.authorizationHeader(downloadableItem, session, serviceClient, settingsStore)

        val expectedSize: Long = downloadableItem.size()
        val downloadResult =
                session.downloadFile(target, downloadedFile, expectedSize, myProgress, authorization)

        // Only a StatusReport counts as a finished download, and every other result type is
        // treated as a failure.
        when (downloadResult) {
            is StatusReport -> {}
            else -> {
                // Cancellation is checked first so a cancelled download is reported with the
                // cancel message rather than as a download error.
                if (myProgress.isCancelled()) {
                    return ErrorReporter.throwWithCause(strings[51])
                }
                return ErrorReporter.throwWithCause(
                        if (downloadResult is FileEntry) downloadResult.name else strings[8]
                )
            }
        }

        try {
            // The file is checked against the item only after a successful transfer, and a
            // verification error is rethrown with its message prefixed.
            InstallVerifier.verify(downloadableItem, downloadedFile)
        } catch (t: Throwable) {
            return ErrorReporter.throwWithCause("${strings[26]}${t.message}", t)
        }
    }

    /**
     * Downloads and unpacks the [target] into [workDir]
     */
    private suspend fun downloadPatch() {
        // All staging happens in a fresh temporary directory that the finally block removes on
        // success and failure alike.
        val tempDir = Files.createTempDirectory(strings[53]).toFile()

        try {
            val newVersionFile = File(tempDir, strings[48])

            // Progress is byte-based here, sized from the target's download size.
            progress.update(
                    ProgressMode.NORMAL,
                    target.size(),
                    formatMessage(strings[55])
            )

            val session = DownloadHost(settingsStore)

            try {
                downloadItem(session, target, newVersionFile, progress)
            } catch (e: Throwable) {
                Logger.warn(e, "${strings[16]}${e.message}")
                return ErrorReporter.throwWithCause("${strings[49]}${e.message}", e)
            }

            // Unpacking has no byte count, so progress switches to indeterminate with a nominal
            // total of 1, and the message is chosen by comparing the product code.
            progress.update(ProgressMode.INDETERMINATE,
                    1L,
                    formatMessage("${if (target.productCode() == strings[22]) strings[33] else strings[25]}\u2026"),
                    false)

            try {
                // The archive is unpacked straight into workDir, which installNoUpdate has already
                // emptied.
                ArchiveInstaller(target, newVersionFile, workDir).install()
            } catch (e: Throwable) {
                Logger.warn(e, "${strings[40]}${e.message}")
                return ErrorReporter.throwWithCause("${strings[19]}${e.message}", e)
            }
        } finally {
            tempDir.deleteRecursively()
        }

        // Reached only when both download and unpacking succeeded, because every failure above
        // leaves through ErrorReporter.
        Logger.info("${strings[41]}${target.productCode()} ${target.versionName()}${strings[43]}$workDir.")
    }

    /**
     * Downloads and applies the given [patches] to the previous installation of the product in
     * [workDir].
     */
    internal suspend fun applyPatches(patches: GraphNode): PatchResult {
        // One DownloadHost is shared by all patch downloads in this run.
        val session = DownloadHost(settingsStore)

        val tempDir = Files.createTempDirectory(strings[46]).toFile()

        try {
            // The total is the sum of patch download sizes, so patches of 10 MB and 5 MB give a
            // progress total of 15 MB.
            val totalBytes = patches.patchList().fold(0L) { acc, patch -> acc + patch.downloadSize() }
            progress.update(
                    ProgressMode.NORMAL,
                    totalBytes,
                    formatMessage(strings[4])
            )

            val availablePatches = mutableListOf<Pair<Patch, File>>()

            // Each file name ends with the count of patches downloaded so far plus one, so the
            // patches are numbered 1 to n in list order.
            patches.patchList().forEach { patch ->
                val file = File(tempDir, "${strings[37]}${availablePatches.size + 1}")

                // Cancellation throws rather than returning a PatchResult, so installNoUpdate
                // reports FAILED instead of falling back to a full download.
                if (progress.isCancelled()) {
                    return ErrorReporter.throwWithCause(strings[13])
                }

                Logger.debug("${strings[35]}$patch")
                try {
                    downloadItem(session, patch, file, progress)
                } catch (e: Throwable) {
                    Logger.warn(e, "${strings[31]}$patch${strings[20]}${e.message}")
                    // Because forEach is inline, this return leaves applyPatches itself, and a
                    // single failed patch download abandons the whole chain with FAILED_DOWNLOAD.
                    return PatchResult.FAILED_DOWNLOAD
                }

                availablePatches += patch to file
            }

            Logger.info(strings[14])

            progress.update(ProgressMode.INDETERMINATE,
                    1L,
                    formatMessage(strings[44]),
                    false)
            try {
                // Patches are applied together, as ordered file pairs, only after every one has
                // downloaded, and any error becomes FAILED instead of a throw.
                PatchApplier(patches.descriptor(), availablePatches, workDir, listeners).apply()
            } catch (t: Throwable) {
                Logger.error(t, "${strings[6]}${t.message}")
                return PatchResult.FAILED
            }
            return PatchResult.SUCCEEDED
        } finally {
            // The downloaded patch files are removed whatever the outcome, including the early
            // returns inside the loop.
            tempDir.deleteRecursively()
        }
    }

    private companion object {
        /**
         * Every log line and error message above is assembled from entries of this 58-element
         * table, looked up by fixed index.
         */
        private val strings: Array<String> = Array(58) { "" }

        // Builds the string table from two encoded blocks made of length-prefixed chunks.
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(58)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 12
            var pos = -1
            var key = 34
            var secondBlock = false
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '/'.code
                pos = -1
                key = 112
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        // XORs each character with the key combined with a mask that repeats every seven positions.
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 55
                    1 -> 116
                    2 -> 107
                    3 -> 61
                    4 -> 89
                    5 -> 20
                    else -> 54
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // The result is interned so equal strings share one instance.
            return String(chars).intern()
        }
    }
}
