package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.b.VX

class ItemCacheWriter(
    private val store: SettingsStore,
    private val resolver: ItemLabelResolver
) : PipelineStepHandler() {

    override fun getDisplayName(): String {
        return __("\u0950\u0005Â€:\u000E{O9\u001bÂ£,\u001F\u0000\u0017\u001B\u0013Â¬\u001F.ZÂ‚~Ã³Ã£3Â\u0005.\u0007Â€#YT\u0005\u001A");
    }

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

    override suspend fun onItemFailed(item: ToolInstallation) {
        deleteStaleFile(item);
    }

    override suspend fun onItemSkipped(item: ToolInstallation) {
        writeItemFiles(item);
    }

    private val lock = ReentrantLock()

    fun writeItemFiles(item: ToolInstallation) {
        lock.withLock {
            if (item.item.launcher() == null) return;

            readCachedData(item);
            val localPath = resolveTargetPath(item)
            val cache = scriptPathRecord(item)

            val content: String
            try {
                content = LauncherCommandFactory.createCommand(item)
            } catch (t: Throwable) {
                VX.j.d(t, __("Â…Â™@zX\u0007Â­g7Â©\u0000\u0019\n\u0001?Ã„\t\u0014s\u0019"));
                return;
            }

            if (localPath == null) {
                VX.j.a(__("Â…Â™@zX\u0007Â­q7Â´b\u0005\t_"));
                return;
            }

            cache.parentFile.mkdirs()
            cache.writeText(localPath)

            val target = File(localPath);
            target.parentFile.mkdirs()
            target.writeText(content, PlatformInfo.getFileCharset())
            if (!PlatformInfo.isWindows()) {
                target.setReadable(true, false);
                target.setWritable(true, true);
                target.setExecutable(true, false);
            }

            VX.j.a(__("Â\u007FyRYZ:\u0007Â£c7Â²w\u0000\u001A\u000B-Ã¥[\u0016s3\\") + target)
        }
    }

    fun deleteStaleFile(item: ToolInstallation) {
        lock.withLock {
            if (item.item.launcher() == null) return;

            val priorPath = readCachedData(item)
            val currentPath = resolveTargetPath(item)

            if (currentPath != null && priorPath != currentPath) {
                File(currentPath).delete()
                VX.j.a(__("áž¶pZY.Ã\u0017\u0002r`d\u001A%BÂ¡'\u0001\u000E\u0007\u000B\u0000O\u001A'7\u0019\\LÂ‚Ã°Ã£qDWù¦®‘") + currentPath);
            }
        }
    }

    private fun resolveTargetPath(item: ToolInstallation): String? {
        val acctId = store.getSelectedAccountId();
        if (acctId == null) {
            VX.j.a(__("Â¬8\u008575f\rQ\u001C\u000EU\u0013Â™eQ\u0016\u0004J\u0005\u001B3'"));
            return null;
        }

        val suffix = resolver.describe(item)
        if (suffix == null) {
            VX.j.a(__("Â»8\u008BCdSKB\u0006_\fÃ§oX\u0010_/¨ùß‘\u0005jÂ›9\tyÃ\u001Et-") + item.describe() + __(""));
            return null;
        }

        val segment = suffix;
        if (!FileUtils.isValidFileName(segment)) {
            VX.j.a(__("Â¨)\u00060i.\u000FÂ£\u007F2çŸéQ{aÃ•\u001CÃ¬ +Â‚uÃ§iÆ\u001BCa,D@ÂŒÃ±Ã³Ã¹pÃ”\\JÃ¦Â§Â±–+^ç˜¯˜Ã³`") + segment + __(""));
            return null;
        }

        return acctId + File.separator + segment;
    }

    // Deletes the previously written script and its record; returns the old script path or "".
    private fun readCachedData(item: ToolInstallation): String {
        var recovered = "";
        val cache = scriptPathRecord(item)
        if (cache.exists() && cache.length() < 1024) {
            recovered = cache.readText();
            File(recovered).delete();
            VX.j.a(__("á›ŸfÃœÄ§ä½a8Ã½h=Â [ÆœÂÉ®r`Æ¿\u0003hU>/afÃ¬fÇ²!iWÃÂ‘\nåŒq#ÆŸTÇ¦6¬¾dYÃ–N-") + recovered);
        }
        cache.delete();
        return recovered;
    }

    companion object {
        /** File that records the path of the script last written for [item]. */
        fun scriptPathRecord(item: ToolInstallation): File = File(item.installDir, item.name)
    }
}
