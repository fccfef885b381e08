package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ExperimentalSettings
import com.jetbrains.toolbox.model.FilterSpec
import com.jetbrains.toolbox.model.FlagSettings
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.model.ProjectEntry2
import com.jetbrains.toolbox.model.ProxyAuth
import com.jetbrains.toolbox.model.ProxyMode
import com.jetbrains.toolbox.model.ProxySettings
import com.jetbrains.toolbox.model.ShellScriptSettings
import com.jetbrains.toolbox.model.Theme
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelTest {
    @Test
    fun `the settings file reads back what was written`() {
        val settings = ToolboxSettings(
            checkForUpdates = false,
            installDirectory = "/opt/tools",
            rollbackMaxHistory = 5,
            projects = mutableMapOf("/work/p" to ProjectEntry2("idea", "release")),
            appearance = AppearanceSettings(Theme.Dark),
            shellScripts = ShellScriptSettings(true, "/usr/local/bin"),
            telemetry = FlagSettings(true),
            networkSettings = NetworkSettings(ProxySettings(true, ProxyMode.HTTP, "proxy", "localhost", 8080, ProxyAuth("me"))),
            notifications = UpdateSettings(updateAllAutomatically = true, restartDockWhenUpdated = false),
            experimental = ExperimentalSettings(FilterSpec("app", BuildVersion("", "eap", 3), BuildInfo("b", 1), mutableListOf("2.1")), true),
            account = Label("user")
        )
        settings.addHistoryEntry("idea", "release", force = true)
        val text = ToolboxSettings.lenientJson.encodeToString(ToolboxSettings.serializer(), settings)

        val read = ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), text)
        assertEquals(settings, read)
        assertEquals(ApplicationChannel("idea", "release"), read.getProjectApplication("/work/p"))
        // a file without sections reads as the defaults
        assertEquals(ToolboxSettings(), ToolboxSettings.json.decodeFromString(ToolboxSettings.serializer(), "{}"))
    }

    @Test
    fun `a tool's place counts the local tools before the manually installed ones`() {
        val settings = ToolboxSettings()
        settings.tools.primaryEntries += ApplicationChannel("a", "1")
        settings.tools.secondaryEntries += listOf(ApplicationChannel("b", "1"), ApplicationChannel("a", "2"))
        assertEquals(0, settings.indexOfChannel("a", "1"))
        assertEquals(2, settings.indexOfChannel("a", "2"))
        assertEquals(3, settings.indexOfChannel("c", "1"))
        settings.removeHistoryEntry("a", "1")
        assertEquals(2, settings.indexOfChannel("a", "1"))
    }
}
