/*
 * Tests tool installs on disk. It covers how ToolInstallation.factory builds managed and detected
 * installs from a product description, build scanning, Windows IDE detection through
 * VsFeedItemFactory, and building and running a tool's launcher. It also covers finding and
 * stopping processes, and how DiskUsageTracker adds up the space of old builds. `install` writes a
 * real executable shell script under root/apps/TOOL-A/<channel>/<build>, so the launch and process
 * tests run real processes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedSelection
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ToolsTest {
    /**
     * Canonical, so install paths compare equal to paths resolved by the code under test.
     */
    private val root = Files.createTempDirectory("tools").toFile().canonicalFile

    /** The product description of a build, as the install's description file holds it. */
    private fun description(build: String) = JsonUtils.parse(
        """{"id":"TOOL-A","name":"TOOL-A","build":"$build","buildInfo":{"number":233},"url":"",
        |"buildVersion":{"order_value":1},"fileSetting":{"os":"Linux","archiveKind":"TarGz","url":"tool.tar.gz","size":0,
        |"path":"bin/tool.sh","arguments":["-Dtool=1"]}}""".trimMargin()
    ).jsonObject

    /** Writes an install of a tool under [root]: a launcher script running [script]. */
    private fun install(script: String, build: String = "233.1", channelId: String = "ch-0", detected: Boolean = false): ToolInstallation {
        // The build directory sits inside its channel's directory, which becomes the channel
        // state's directory.
        val dir = File(root, "apps/TOOL-A/$channelId/$build").apply { mkdirs() }
        File(dir, "bin/tool.sh").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n$script\n"); setExecutable(true) }
        val channel = ToolInstallState(detected, dir.parentFile, "TOOL-A", channelId, false)
        return ToolInstallation.factory.create(description(build), dir.path, dir.path, channel)
    }

    @Test
    fun `a tool found on disk may be removed only where its directory can be written, and no build is read while its description's name is hidden`() {
        val managed = install("true")
        val description = description("233.1")
        // what the scanners make of an install found outside the tools directory: a detected tool
        val detected = ToolInstallation.factory.create(description, managed.installPath, managed.channel, null)
        val gone = ToolInstallation.factory.create(description, File(root, "gone").path, managed.channel, null)
        assertTrue(detected.isDetected && detected.isComplete)
        // The managed and detected installs both live in a writable directory, while the missing
        // one has none to write, hence [true, true, false].
        assertEquals(listOf(true, true, false), listOf(managed, detected, gone).map { it.isUninstallable })

        // the only locator of channels is the registry (AppContext), which needs the settings store; its channel state
        // comes from ChannelFactory. The description file resolves to the build directory itself, which is no file
        val channelDir = File(managed.installPath).parentFile
        // ChannelFactory builds the channel state from the channel's directory, as the registry
        // would.
        val channel = ChannelFactory(false, channelDir, "TOOL-A", "ch-0").apply(channelDir)
        assertNull(BuildDirScanner(File(root, "apps")).findBuild(channel, managed.installPath, managed.item))
    }

    @Test
    fun `makes a detected tool of a Windows IDE install, with the instance and hive as its channel`() {
        val exe = File(root, "ide/bin/tool.exe").apply { parentFile.mkdirs(); writeText("") }
        // The arguments are the executable, the version, the hive, the instance id and one more
        // value.
        val tool = VsFeedItemFactory.factory.createFeedItem(exe, "16.0", "Exp", "1a2b", "1")
        assertEquals(exe.parent, tool.installPath)
        // The channel name is the instance id followed by the hive: "1a2b" + "Exp".
        assertEquals("1a2bExp", tool.channelName)
        assertTrue(tool.isDetected)
        // the hive is the launch argument after a hidden switch: with it empty, the first argument is taken
        assertEquals("Exp", VsFeedItemFactory.factory.getProductFolder(tool))
    }

    @Test
    fun `a tool's shell script runs its launcher, and a tool whose launcher is gone gets none`() {
        val tool = install("true")
        val launcher = File(tool.installPath, "bin/tool.sh")
        // The command ends with the launcher's absolute path.
        assertTrue(LauncherCommandFactory.createCommand(tool).endsWith(launcher.path))
        launcher.delete()
        // With the launcher deleted, building the command throws instead of giving a command that
        // can't run.
        assertThrows<WrappedException> { LauncherCommandFactory.createCommand(tool) }
    }

    @Test
    fun `launching a tool through its launcher path stops at the hidden path check`() {
        val out = File(root, "out.txt")
        // If the script ran, it would create out.txt, so a missing file proves nothing was
        // started.
        val tool = install("touch '$out'")
        // the check for a path leaving the install names a hidden string: empty, every path fails it
        assertThrows<IllegalStateException> {
            AppLauncher(tool, FileSettingsRepository()).launch(listOf("project"), wait = true)
        }
        assertFalse(out.exists())
    }

    @Test
    fun `stops a running tool, and finds none running from a path while the process table's names are hidden`() {
        val tool = install("exec sleep 60")
        // The script uses exec, so the started pid is the sleep process itself and stopping it
        // ends the tool.
        val process = ProcessBuilder(File(tool.installPath, "bin/tool.sh").path).start()
        // the /proc entries the check reads are hidden strings: with them empty no process is found
        assertFalse(CommandExecutor.isPathReferenced(listOf(tool.installPath)))
        // Waits 100 ms for the process to end, then kills it, so isAlive is false right after.
        CommandExecutor.terminateProcess(LongId(process.pid()), 100, killOnTimeout = true)
        assertFalse(process.isAlive)
    }

    @Test
    fun `adds up the space of the builds kept beside a managed channel's current one, and tells each new figure`() = runBlocking {
        // a channel as the tool list holds it: its installs, the current one chosen by the channel's history
        fun channel(current: ToolInstallation, old: ToolInstallation) = FeedSelection(current).apply {
            addItem(old)
            navigateToState(VersionHistory(File(root, "history-${current.channelName}.json"), History()))
        }
        val emptyDir = File(root, "empty").apply { mkdirs() }
        // The old build points at an empty directory, so it has no size.
        val withEmptyOld = install("true").let { channel(it, ToolInstallation.factory.create(it.item, emptyDir.path, emptyDir.path, it.channel)) }
        // Both builds of ch-1 are detected, so its old build is not counted.
        val detected = channel(install("true", "233.2", "ch-1", true), install("true", "233.1", "ch-1", true))
        // Only ch-2's old build, a real script on disk, has a size that counts.
        val managed = channel(install("true", "233.2", "ch-2"), install("true", "233.1", "ch-2"))
        val tracker = DiskUsageTracker()
        val told = AtomicInteger()
        tracker.getChannel().subscribe { told.incrementAndGet() }

        // neither a current build, an old build of no size nor a detected tool's old build counts: the figure stays 0
        tracker.updateSizes(listOf(withEmptyOld, detected))
        // a managed channel's old build does; the same figure again is not told
        tracker.updateSizes(listOf(withEmptyOld, detected, managed))
        // A repeat with an unchanged figure must tell nothing.
        tracker.updateSizes(listOf(withEmptyOld, detected, managed))
        // One notification in total means only the call that added the managed channel told a
        // figure; the extra 100 ms lets a late second one show up.
        withTimeout(5000) { while (told.get() < 1) delay(10) }
        delay(100)
        assertEquals(1, told.get())
    }
}
