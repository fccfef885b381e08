/*
 * Writes a launcher script for each tool installation into a shell-scripts directory and removes
 * it when the item fails. Added, changed and skipped events lead to writeItemFiles, and failed
 * events lead to deleteStaleFile, both under one lock. A small record file beside each
 * installation holds the path of the last script written, so the next run can delete that script
 * before writing a new one.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.kotlin.Logger

class ItemCacheWriter(
    private val store: SettingsStore,
    private val resolver: ItemLabelResolver
) : PipelineStepHandler() {

    override val displayName: String
        get() = ""

    override suspend fun onItemAdded(item: ToolInstallation) {
        writeItemFiles(item);
    }

    override suspend fun onItemChanged(
        item: ToolInstallation, previous: ToolInstallation
    ) {
        writeItemFiles(item);
    }

    override suspend fun onItemRemoved(item: ToolInstallation) {
    }

    /**
     * A failed item has its scripts removed rather than rewritten.
     */
    override suspend fun onItemFailed(item: ToolInstallation) {
        deleteStaleFile(item);
    }

    override suspend fun onItemSkipped(item: ToolInstallation) {
        writeItemFiles(item);
    }

    /**
     * Serializes writes and deletes on this writer, so an item's record and script are not changed
     * by two events at once.
     */
    private val lock = ReentrantLock()

    fun writeItemFiles(item: ToolInstallation) {
        lock.withLock {
            if (item.item.launcher() == null) return;

            // Deletes the old script and its record first, so a changed target name leaves no old
            // script behind.
            readCachedData(item);
            val localPath = resolveTargetPath(item)
            val cache = scriptPathRecord(item)

            val content: String
            try {
                content = LauncherCommandFactory.createCommand(item)
            } catch (t: Throwable) {
                Logger.error(t, "");
                return;
            }

            // This check comes after the old files are deleted, so an item without a path ends up
            // with neither a script nor a record.
            if (localPath == null) {
                Logger.debug("");
                return;
            }

            // The record is written before the script, so a later run can still find and delete a
            // script whose write failed.
            cache.parentFile.mkdirs()
            cache.writeText(localPath)

            val target = File(localPath);
            target.parentFile.mkdirs()
            target.writeText(content, PlatformInfo.getFileCharset())
            // The script becomes readable and executable by everyone but writable only by its
            // owner.
            if (!PlatformInfo.isWindows()) {
                target.setReadable(true, false);
                target.setWritable(true, true);
                target.setExecutable(true, false);
            }

            Logger.debug("" + target)
        }
    }

    fun deleteStaleFile(item: ToolInstallation) {
        lock.withLock {
            if (item.item.launcher() == null) return;

            val priorPath = readCachedData(item)
            val currentPath = resolveTargetPath(item)

            // readCachedData has already deleted the recorded path, and this also deletes the
            // current target when it differs; for example, record /s/a and target /s/b remove
            // both.
            if (currentPath != null && priorPath != currentPath) {
                File(currentPath).delete()
                Logger.debug("" + currentPath);
            }
        }
    }

    /**
     * Joins the scripts directory and the resolver's name, for example /home/u/scripts plus idea;
     * it returns null if either is missing or the name is not a valid file name.
     */
    private fun resolveTargetPath(item: ToolInstallation): String? {
        val acctId = store.getShellScriptsPath();
        if (acctId == null) {
            Logger.debug("");
            return null;
        }

        val suffix = resolver.describe(item)
        if (suffix == null) {
            Logger.debug("" + item.describe() + "");
            return null;
        }

        val segment = suffix;
        if (!FileUtils.isValidFileName(segment)) {
            Logger.debug("" + segment + "");
            return null;
        }

        return acctId + File.separator + segment;
    }

    // Deletes the previously written script and its record; returns the old script path or "".
    private fun readCachedData(item: ToolInstallation): String {
        var recovered = "";
        val cache = scriptPathRecord(item)
        // A record of 1024 bytes or more is not read; it is only deleted.
        if (cache.exists() && cache.length() < 1024) {
            recovered = cache.readText();
            File(recovered).delete();
            Logger.debug("" + recovered);
        }
        cache.delete();
        return recovered;
    }

    companion object {
        /** File that records the path of the script last written for [item]. */
        fun scriptPathRecord(item: ToolInstallation): File = File(item.installPath, item.name)
    }
}
