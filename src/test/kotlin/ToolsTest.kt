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
    private val root = Files.createTempDirectory("tools").toFile().canonicalFile

    /** Writes an install of a tool under [root]: its product description and a launcher script running [script]. */
    private fun install(script: String, build: String = "233.1", channelId: String = "ch-0", detected: Boolean = false): ToolInstallation {
        val dir = File(root, "apps/IDEA-U/$channelId/$build").apply { mkdirs() }
        File(dir, "bin/idea.sh").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n$script\n"); setExecutable(true) }
        val description = File(dir, "product-info.json")
        description.writeText(
            """{"id":"IDEA-U","name":"IDEA-U","build":"$build","buildInfo":{"number":233},"url":"",
            |"buildVersion":{"order_value":1},"fileSetting":{"os":"Linux","archiveKind":"TarGz","url":"idea.tar.gz","size":0,
            |"path":"bin/idea.sh","arguments":["-Dtool=1"]}}""".trimMargin()
        )
        val channel = ToolInstallState(detected, dir.parentFile, "IDEA-U", channelId, false)
        return ToolInstallation.factory.create(JsonUtils.parse(description.readText()).jsonObject, dir.path, dir.path, channel)
    }

    @Test
    fun `a tool found on disk may be removed only where its directory can be written, and no build is read while its description's name is hidden`() {
        val managed = install("true")
        val description = JsonUtils.parse(File(managed.installPath, "product-info.json").readText()).jsonObject
        // what the scanners make of an install found outside the tools directory: a detected tool
        val detected = ToolInstallation.factory.create(description, managed.installPath, managed.channel, null)
        val gone = ToolInstallation.factory.create(description, File(root, "gone").path, managed.channel, null)
        assertTrue(detected.isDetected && detected.isComplete)
        assertEquals(listOf(true, true, false), listOf(managed, detected, gone).map { it.isUninstallable })

        // the only locator of channels is the registry (AppContext), which needs the settings store; its channel state
        // comes from ChannelFactory. The description file resolves to the build directory itself, which is no file
        val channelDir = File(managed.installPath).parentFile
        val channel = ChannelFactory(false, channelDir, "IDEA-U", "ch-0").apply(channelDir)
        assertNull(BuildDirScanner(File(root, "apps")).findBuild(channel, managed.installPath, managed.item))
    }

    @Test
    fun `makes a detected tool of a Visual Studio install, with the instance and hive as its channel`() {
        val devenv = File(root, "vs/Common7/IDE/devenv.exe").apply { parentFile.mkdirs(); writeText("") }
        val tool = VsFeedItemFactory.factory.createFeedItem(devenv, "16.0", "Exp", "1a2b", "2019")
        assertEquals(devenv.parent, tool.installPath)
        assertEquals("1a2bExp", tool.channelName)
        assertTrue(tool.isDetected)
        // the hive is the launch argument after a hidden switch: with it empty, the first argument is taken
        assertEquals("Exp", VsFeedItemFactory.factory.getProductFolder(tool))
    }

    @Test
    fun `a tool's shell script runs its launcher, and a tool whose launcher is gone gets none`() {
        val tool = install("true")
        val launcher = File(tool.installPath, "bin/idea.sh")
        assertTrue(LauncherCommandFactory.createCommand(tool).endsWith(launcher.path))
        launcher.delete()
        assertThrows<WrappedException> { LauncherCommandFactory.createCommand(tool) }
    }

    @Test
    fun `launching a tool through its launcher path stops at the hidden path check`() {
        val out = File(root, "out.txt")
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
        val process = ProcessBuilder(File(tool.installPath, "bin/idea.sh").path).start()
        // the /proc entries the check reads are hidden strings: with them empty no process is found
        assertFalse(CommandExecutor.isPathReferenced(listOf(tool.installPath)))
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
        val withEmptyOld = install("true").let { channel(it, ToolInstallation.factory.create(it.item, emptyDir.path, emptyDir.path, it.channel)) }
        val detected = channel(install("true", "233.2", "ch-1", true), install("true", "233.1", "ch-1", true))
        val managed = channel(install("true", "233.2", "ch-2"), install("true", "233.1", "ch-2"))
        val tracker = DiskUsageTracker()
        val told = AtomicInteger()
        tracker.getChannel().subscribe { told.incrementAndGet() }

        // neither a current build, an old build of no size nor a detected tool's old build counts: the figure stays 0
        tracker.updateSizes(listOf(withEmptyOld, detected))
        // a managed channel's old build does; the same figure again is not told
        tracker.updateSizes(listOf(withEmptyOld, detected, managed))
        tracker.updateSizes(listOf(withEmptyOld, detected, managed))
        withTimeout(5000) { while (told.get() < 1) delay(10) }
        delay(100)
        assertEquals(1, told.get())
    }
}
