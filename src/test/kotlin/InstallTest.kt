/*
 * Tests ArchiveInstaller, removal through ItemProcessor, and cancellation in TaskRunner, all on
 * Linux packages under a temporary tools directory. The tool helper makes a FeedItem whose build
 * string, build info and download address derive from the build number. The installed helper wraps
 * one as a ToolInstallation at a directory inside a channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A feed item of the tool [id]; its package is of [kind], its launcher at [launcher]. */
internal fun tool(id: String, version: String, build: Int, kind: ArchiveKind = ArchiveKind.Copy, launcher: String = "", size: Long = 100) =
    FeedItem(
        id = id, name = id, version = version, build = "$build", buildInfo = BuildInfo("$build", build, id),
        url = "", buildVersion = BuildVersion(tag = "release", rank = 1),
        fileSetting = ItemFileSetting(OperatingSystem.Linux, kind, "http://127.0.0.1/$id-$build", size, path = launcher),
    )

/** A build of [item] installed in [dir], in the channel kept at [channelFile]. */
internal fun installed(item: FeedItem, dir: File, channelFile: File) =
    ToolInstallation(item, ToolInstallState(false, channelFile, item.version, dir.path, false), dir.path, dir.path)

class InstallTest {
    // JUnit makes a new instance for each test, so each test gets its own tools directory.
    private val tools = Files.createTempDirectory("tools").toFile()

    @Test
    fun `a package is unpacked into the install directory by its kind`() {
        val zip = File(tools, "package.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("bin/tool")); it.write("#!/bin/sh".toByteArray()) }
        val target = File(tools, "apps/tool").apply { mkdirs() }

        ArchiveInstaller(tool("tool", "1.0", 1), zip, target).install()
        // With the Copy kind the package file is copied whole and named after the item's id and
        // version: tool plus 1.0 gives tool1.0.
        assertArrayEquals(zip.readBytes(), File(target, "tool1.0").readBytes())

        // The tar and unzip commands are named by the string table, which is empty: no tool can be found to unpack
        assertThrows<Throwable> { ArchiveInstaller(tool("tool", "1.0", 1, ArchiveKind.Zip), zip, target).install() }
    }

    @Test
    fun `uninstalling removes the channel directory of the tool and reports the task`() = runBlocking {
        // The layout is apps/tool/ch-0/1.0/bin, so the channel directory contains the version
        // directory.
        val channel = File(tools, "apps/tool/ch-0").apply { mkdirs() }
        val dir = File(channel, "1.0").apply { mkdirs(); File(this, "bin").mkdir() }
        val item = installed(tool("tool", "1.0", 1), dir, channel)
        val appState = TaskRunner()
        val progress = appState.createProgress("tool", ProgressMode.INDETERMINATE, false)
        val removed = mutableListOf<ToolInstallation>()

        // ItemProcessor gets the item in its first list and an empty second list. The callback
        // records each item it is handed and runs its cleanup under the shared progress.
        ItemProcessor(listOf(item), emptyList(), { removed += it; StringCleanupTask(it, progress).cleanUp() }, progress).processAll()
        progress.finish()

        assertEquals(listOf(item), removed)
        assertFalse(channel.exists())
        // Once finished, the progress is no longer in TaskRunner's task list.
        assertTrue(appState.tasks().isEmpty())
    }

    @Test
    fun `a running task is cancelled by its id, and its download stops`() {
        val appState = TaskRunner()
        val download = appState.createProgress("tool", ProgressMode.NORMAL)
        val stopped = mutableListOf<String>()
        // The cancel callback records which task stopped.
        download.onCancel { stopped += download.id }
        val install = appState.startTask("installer", ProgressMode.INDETERMINATE)

        // A task made by startTask is expected to refuse cancellation.
        assertFalse(appState.cancel(install.id))
        assertTrue(appState.cancel(download.id))
        assertTrue(download.isCancelled())
        assertEquals(listOf(download.id), stopped)
        // An unknown id returns false rather than throwing.
        assertFalse(appState.cancel("unknown"))
        download.finish()
        // Finishing removes the download, leaving only the install task.
        assertEquals(listOf(install), appState.tasks())
    }
}
