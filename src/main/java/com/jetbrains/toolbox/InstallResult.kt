/*
 * Holds the results and helpers of installing builds: an install outcome with its patch outcome,
 * the enums these use, a chain of patches to a newer build, and file checks. InstallVerifier
 * compares builds and checks a download against its size and checksum. Both InstallVerifier and
 * FileOperations rely on check, which streams the file through a digest and compares its text form
 * with the expected value. A size or hash mismatch goes to ErrorReporter.fail with the file path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.DownloadableItem
import com.jetbrains.toolbox.model.PatchFileOp
import com.jetbrains.toolbox.model.FeedItem
import java.io.File

/** The outcome of PatchInstaller: whether the target is installed, why not, and how its patches went. */
data class InstallResult(
    private val status: InstallStatus,
    val message: String = "",
    private val preparedState: PatchResult? = null,
    val stateWritten: Boolean = true,
) {
    fun status(): InstallStatus = status

    fun preparedState(): PatchResult? = preparedState
}

enum class InstallStatus { ALREADY_HERE, SUCCEEDED, FAILED }

enum class PatchResult { NO_PATCHES, SUCCEEDED, FAILED, FAILED_DOWNLOAD }

/** The output stream of a patch tool a pattern applies to. */
enum class StreamKind { STDOUT, STDERR }

/** The stage of the install pipeline a step runs in: the action it is part of. */
typealias Stage = ActionType

/** The patch descriptor under the name PatchApplier uses. */
typealias ReportEntry = Application

/** A chain of patches from a local installation ([descriptor]) to a newer build. */
class GraphNode(private val installation: ToolInstallation, val patches: MutableList<Application>) {
    /**
     * The sum of the patch sizes, 0 for no patches; sizes 10 and 20 give 30.
     */
    val totalSize: Long get() = patches.sumOf { it.size }

    fun patchList(): List<Application> = patches

    fun descriptor(): ToolInstallation = installation

    /**
     * Prints the installation's description followed by the list of target versions, for example
     * "<description> [a, b]".
     */
    override fun toString(): String = "${installation.describe()} ${patches.map { it.toVersion }}"
}

typealias UpdatePath = GraphNode

/** Checks a build against the installed one, and a download against its feed entry. */
object InstallVerifier {
    fun isSameBuild(current: FeedItem, target: FeedItem): Boolean =
        current.id == target.id && current.build == target.build

    fun verify(item: DownloadableItem, file: File) {
        // A size of zero or less becomes null, which skips the size check and leaves only the
        // checksum.
        FileOperations.check(file, item.size().takeIf { it > 0 }, item.checksum())
    }
}

/** Checks a file a patch produced against what the patch expects of it. */
object FileOperations {
    fun verify(expected: PatchFileOp, file: File) = check(file, expected.size, expected.sha256)

    internal fun check(file: File, size: Long?, sha256: String?) {
        // The size is checked first, before any bytes are read.
        if (size != null && file.length() != size) ErrorReporter.fail(file.path)
        if (sha256 != null) {
            val digest = FileUtils.primaryDigest
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at the end of the stream.
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The comparison ignores case, so upper- and lower-case hex both match.
            if (!FileUtils.bytesToText(digest.digest()).equals(sha256, ignoreCase = true)) ErrorReporter.fail(file.path)
        }
    }
}

/** The result of a request that was cancelled. */
object CancelledResult : ActionResult()

/** The result of a request whose content did not change since the copy given (HTTP 304). */
object NotModifiedResult : ActionResult()
