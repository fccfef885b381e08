/*
 * Tests how settings are persisted. It covers the failure of SettingsStore to start here,
 * FileSettingsRepository's cycle of load, update and save for one channel along with its change
 * notifications, and how ApplyIndexedSource places tools in ToolboxSettings' order lists.
 * `installation` builds a TarGz install at dir/<id>/<channelId>/1, whose channel state points at
 * dir/<id>/<channelId>, and the channel tests read and write that channel file directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SettingsTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * temporary directory.
     */
    private val dir = Files.createTempDirectory("settings").toFile()

    /** An install of the tool [id] in the channel [channelId], kept under [dir]. */
    private fun installation(id: String, channelId: String = "ch-$id"): ToolInstallation {
        val item = FeedItem(
            id = id, name = id, build = "1", buildInfo = BuildInfo(), url = "", buildVersion = BuildVersion(rank = 1),
            fileSetting = ItemFileSetting(OperatingSystem.Linux, ArchiveKind.TarGz, "", 0),
        )
        val path = File(dir, "$id/$channelId/1").path
        return ToolInstallation(item, ToolInstallState(false, File(dir, "$id/$channelId"), "1", channelId, false), path, path)
    }

    @Test
    fun `the program's settings store can't start here, as its shell-scripts directory finder needs AppPaths`() {
        val file = File(dir, "settings.json")
        // the store's default finder of a writable bin directory (for the shell scripts) looks in the home directory
        // that AppPaths reads from a system property named by a hidden string: with it empty AppPaths can't initialise,
        // and no finder can be handed in that doesn't look there on Linux; the settings file is never read or made
        assertThrows<LinkageError> { SettingsStore(file, LicenseStore(File(dir, "license.json"), false)) }
        assertFalse(file.exists())
    }

    @Test
    fun `a channel's own settings are saved, changed step by step and read back, and each saved change is told`() = runBlocking {
        val repository = FileSettingsRepository()
        // the settings file's name is a hidden string: with it empty, the channel's settings are the channel's file itself
        val channel = installation("tool-a").channel.also { it.file.parentFile.mkdirs() }
        val told = mutableListOf<ToolInstallState>()
        // Records every channel state the repository announces after a save.
        repository.channels.subscribe { told += it }

        // A file that doesn't exist yet reads as default settings, not null, unlike the unreadable
        // file at the end.
        assertEquals(ApplicationInfo(), repository.loadSettings(channel))
        // Each update is applied on top of what was saved before, so the name and the disabled
        // flag are both still there afterwards.
        repository.updateSettings(channel, ApplyStringValue("My tool"))
        repository.updateSettings(channel, ApplyBooleanValue(false))
        assertEquals("My tool", repository.loadSettings(channel)?.name)
        assertFalse(repository.loadSettings(channel)!!.isEnabled)
        // an empty name drops the custom one; saving the same settings again writes and tells nothing
        repository.updateSettings(channel, ApplyStringValue(""))
        // Saves the loaded settings unchanged, which must neither write nor notify.
        repository.saveSettings(channel, repository.loadSettings(channel))
        assertNull(repository.loadSettings(channel)?.name)
        // a detected tool's settings are not saved
        repository.saveSettings(channel.copy(isDetected = true), ApplicationInfo(customName = "other"))

        // The three notifications come from the three updates that changed something; the
        // unchanged save and the detected tool's save add none.
        withTimeout(5000) { while (told.size < 3) delay(10) }
        // A further 100 ms gives a late fourth notification time to arrive before the count is
        // checked.
        delay(100)
        assertEquals(List(3) { channel }, told)

        // a file that can't be read gives no settings
        channel.file.writeText("{")
        assertNull(repository.loadSettings(channel))
    }

    @Test
    fun `a tool moved in the list takes its place in the order the settings keep`() {
        val settings = ToolboxSettings()
        // the lists' keys are hidden strings: with them empty, the tools go to the first list
        ApplyIndexedSource(installation("a"), 0).invoke(settings)
        ApplyIndexedSource(installation("b"), 0).invoke(settings)
        ApplyIndexedSource(installation("c"), 1).invoke(settings)
        // past the end of the list, a tool is added at its end
        ApplyIndexedSource(installation("d"), 9).invoke(settings)

        assertEquals(listOf("b", "c", "a", "d"), settings.tools.primaryEntries.map { it.first })
        // The channel is found by tool id and channel id together; c sits at index 1.
        assertEquals(1, settings.indexOfChannel("c", "ch-c"))
    }
}
