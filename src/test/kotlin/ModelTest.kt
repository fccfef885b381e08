/*
 * Tests ToolboxSettings serialization, the index of a tool channel across the settings' tool
 * lists, and FeedSelection choosing the newest acceptable build for a channel. The round trip
 * writes with lenientJson and reads with json, so both formats must agree. The selection is built
 * from an installed build, a version history and a filter, then fed candidates one at a time
 * before it resolves.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ApplicationInfo
import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.ExperimentalSettings
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.FilterSpec
import com.jetbrains.toolbox.model.FlagSettings
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.ProjectSettings
import com.jetbrains.toolbox.model.ProxyAuth
import com.jetbrains.toolbox.model.ProxyMode
import com.jetbrains.toolbox.model.ProxySettings
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ShellScriptSettings
import com.jetbrains.toolbox.model.Theme
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateSettings
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelTest {
    @Test
    fun `the settings file reads back what was written`() {
        // Every section holds a non-default value, so the round trip fails if any section is
        // dropped.
        val settings = ToolboxSettings(
            checkForUpdates = false,
            installDirectory = "/opt/tools",
            rollbackMaxHistory = 5,
            projects = mutableMapOf("/work/p" to ProjectSettings("tool-a", "release")),
            appearance = AppearanceSettings(Theme.Dark),
            shellScripts = ShellScriptSettings(true, "/usr/local/bin"),
            telemetry = FlagSettings(true),
            networkSettings = NetworkSettings(ProxySettings(true, ProxyMode.HTTP, "proxy", "localhost", 8080, ProxyAuth("me"))),
            notifications = UpdateSettings(updateAllAutomatically = true, restartDockWhenUpdated = false),
            experimental = ExperimentalSettings(FilterSpec("app", BuildVersion("", "eap", 3), BuildInfo("b", 1), mutableListOf("2.1")), true),
            account = Label("user")
        )
        // Adds a history entry, so history state is part of the round trip too.
        settings.addHistoryEntry("tool-a", "release", force = true)
        val text = ToolboxSettings.lenientJson.encodeToString(ToolboxSettings.serializer(), settings)

        val read = ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), text)
        // Equality over the whole object checks every field that came back.
        assertEquals(settings, read)
        // The project's path maps to the tool and channel named in its ProjectSettings.
        assertEquals(ApplicationChannel("tool-a", "release"), read.getProjectApplication("/work/p"))
        // a file without sections reads as the defaults
        assertEquals(ToolboxSettings(), ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), "{}"))
    }

    @Test
    fun `a tool's place counts the local tools before the manually installed ones`() {
        val settings = ToolboxSettings()
        settings.tools.primaryEntries += ApplicationChannel("a", "1")
        settings.tools.secondaryEntries += listOf(ApplicationChannel("b", "1"), ApplicationChannel("a", "2"))
        // Primary entries come first, so (a, 1) is at 0.
        assertEquals(0, settings.indexOfChannel("a", "1"))
        // A secondary position adds the primary count: 1 primary plus position 1 gives 2.
        assertEquals(2, settings.indexOfChannel("a", "2"))
        // A missing channel gets the total count, 1 + 2 = 3.
        assertEquals(3, settings.indexOfChannel("c", "1"))
        settings.removeHistoryEntry("a", "1")
        // After removal (a, 1) is missing and the total is now 0 + 2 = 2, which shows the entry
        // left primaryEntries.
        assertEquals(2, settings.indexOfChannel("a", "1"))
    }

    @Test
    fun `a channel offers the newest build its filter accepts, and its view model needs AppPaths`() {
        val dir = Files.createTempDirectory("channel").toFile()
        fun build(number: String, rank: Int) = FeedItem(
            "TTA", "tool-a", version = number, build = number, buildInfo = BuildInfo(), url = "",
            buildVersion = BuildVersion("", "", rank), fileSetting = ItemFileSetting(OperatingSystem.Linux, ArchiveKind.TarGz, "", 0)
        )
        val channel = ToolInstallState(false, File(dir, "ch-0"), "tool-a", "ch-0", false)
        // The selection starts from build 2.9, installed in its own directory of the channel.
        val selection = FeedSelection(ToolInstallation.factory.create(build("2.9", 1), File(dir, "2.9").path, File(dir, "2.9").path, channel))
        selection.navigateToState(VersionHistory(File(dir, "history.json"), History()))
        // The filter takes id TTA at rank 1 and lists 2.11 as a version to skip.
        selection.setChannelSettings(ApplicationInfo(source = FilterSpec("TTA", BuildVersion("", "", 1), null, mutableListOf("2.11"))))
        // an older build, one above the filter's version, a skipped one, then the update: 2.10 is newer than 2.9
        for (candidate in listOf(build("1.0", 1), build("3.0", 2), build("2.11", 1), build("2.10", 1), build("2.9", 1))) {
            selection.considerCandidate(candidate)
        }

        assertTrue(selection.canResolve())
        // 2.10 wins over the installed 2.9 because parts compare as numbers, 10 above 9, even
        // though as text 2.10 sorts before 2.9.
        assertEquals(ChannelItem(channel, build("2.10", 1), null), selection.resolve())
        // the view model's display path needs AppPaths, which can't initialise while its hidden property names are empty
        assertThrows<LinkageError> { selection.toViewModel() }
    }
}
