package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ToolsTest {
    private val root = Files.createTempDirectory("tools").toFile().canonicalFile

    /** Writes an install of a tool under [root]: its product description and a launcher script running [script]. */
    private fun install(script: String): ToolInstallation {
        val dir = File(root, "apps/IDEA-U/ch-0/233.1").apply { mkdirs() }
        File(dir, "bin/idea.sh").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n$script\n"); setExecutable(true) }
        val description = File(dir, "product-info.json")
        description.writeText(
            """{"id":"IDEA-U","name":"IDEA-U","build":"233.1","buildInfo":{"number":233},"url":"",
            |"buildVersion":{"order_value":1},"fileSetting":{"os":"Linux","archiveKind":"TarGz","url":"","size":0,
            |"path":"bin/idea.sh","arguments":["-Dtool=1"]}}""".trimMargin()
        )
        val channel = ToolInstallState(false, dir.parentFile, "IDEA-U", "ch-0", false)
        return ToolInstallation.factory.create(JsonUtils.parse(description.readText()).jsonObject, dir.path, dir.path, channel)
    }

    @Test
    fun `walks the tools directory by tool and channel, and lists no build while its description file's name is hidden`() {
        install("true")
        val asked = mutableListOf<String>()
        val locator = object : BuildLocator {
            override fun locate(channelDir: File, appType: String, channelId: String, detected: Boolean): ToolInstallState {
                asked += "$appType/$channelId"
                return ToolInstallState(detected, channelDir, appType, channelId, false)
            }
        }
        // the description file resolves to the build directory itself, which is no file
        assertEquals(emptyList<ToolInstallation>(), BuildDirScanner(File(root, "apps")).listBuilds(locator))
        assertEquals(listOf("IDEA-U/ch-0"), asked)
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
    fun `builds a tool's launch command, and launching through its launcher path stops at the hidden path check`() {
        val out = File(root, "out.txt")
        val tool = install("touch '$out'")
        val launcher = File(tool.installPath, "bin/idea.sh")
        assertTrue(LauncherCommandFactory.createCommand(tool).endsWith(launcher.path))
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
}
