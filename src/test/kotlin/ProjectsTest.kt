/*
 * Tests the recent-projects side of the program. It covers reading each installed tool's project
 * records into ProjectSourceStore, merging records that share a path, and marking favourites and
 * leaving out hidden projects from ToolboxSettings. It also covers remembering which tool opens a
 * project, checking a folder before launch, and matching a browser clone link against project
 * remotes. The helpers `record` and `installed` build ToolItem and ToolInstallation fixtures under
 * the one temporary directory `root`, so every path in an assertion exists on disk. Each test
 * builds its own store or settings and shares only `root`.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.EntryState
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.ItemConfig
import com.jetbrains.toolbox.model.ItemFileSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.RepositoryUrl
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProjectsTest {
    /**
     * Resolved to its canonical form, so every fixture path built from it is absolute and free of
     * symbolic links.
     */
    private val root = Files.createTempDirectory("projects").toFile().canonicalFile

    /** A project as a tool's records list it: [tool] opened the directory [name] at [opened]. */
    private fun record(name: String, opened: Long, tool: EntryState): ToolItem {
        // The directory is made real, and its path is passed for both path arguments. Two records
        // with the same name therefore share one path, which is what mergeDuplicates groups by.
        val path = File(root, name).apply { mkdirs() }.path
        // The time is in epoch seconds, so record("shop", 200, ...) has the timestamp
        // Instant.ofEpochSecond(200), and addItem attaches the tool that opened it.
        return ToolItem(name, path, path, Instant.ofEpochSecond(opened)).apply { addItem(tool) }
    }

    /** An install of the tool [id], which keeps its settings (and its recent projects) in the directory [settings]. */
    private fun installed(id: String, settings: String): ToolInstallation {
        // Each install gets its own directory apps/<id>, used both as its install path and as the
        // home of its channel file.
        val dir = File(root, "apps/$id").apply { mkdirs() }
        // A minimal Linux build "1" of rank 1, unpacked as a plain copy, whose ItemConfig carries
        // the settings directory name the store looks for.
        val item = FeedItem(
            id = id, name = id, build = "1", buildInfo = BuildInfo("1", 1, id), url = "", buildVersion = BuildVersion(rank = 1),
            fileSetting = ItemFileSetting(OperatingSystem.Linux, ArchiveKind.Copy, "", 0), config = ItemConfig(settings),
        )
        // The channel state points at a file named channel inside the install's directory.
        return ToolInstallation(item, ToolInstallState(false, File(dir, "channel"), "1", dir.path, false), dir.path, dir.path)
    }

    @Test
    fun `reads each installed tool's recent projects, and finds none while the home directory's property is hidden`() = runBlocking {
        // A fresh ItemCache, so no tool has been read before this test.
        val store = ProjectSourceStore(ItemCache())
        // An unlimited channel never suspends on send, so the subscriber can't hold up the store
        // while the test is not yet receiving.
        val events = Channel<Event>(Channel.UNLIMITED)
        store.stateFlow.subscribe { events.send(it) }
        val tools = listOf(installed("editor", "Editor2024.1"), installed("notebook", "Notebook2024.1"))

        // the tools' settings directories are looked for below the home directory (AppPaths), which can't start
        store.updateModel(ItemModel(tools.map { FeedSelection(it) }))
        // withTimeout turns a missing event into a failure after five seconds instead of a hang;
        // the item list stays empty because no settings directory could be located.
        assertEquals(Event.LOCAL_ENTRIES_CHANGED, withTimeout(5000) { events.receive() })
        assertEquals(emptyList<ToolItem>(), store.items)

        // the same tools again are not read again; a refresh reads them all
        store.updateModel(ItemModel(tools.map { FeedSelection(it) }))
        // If the repeated updateModel had emitted an event, receive would return
        // LOCAL_ENTRIES_CHANGED first and this assertion would fail, so it also proves the repeat
        // was silent.
        store.refresh()
        assertEquals(Event.FORCED_UPDATE, withTimeout(5000) { events.receive() })
    }

    @Test
    fun `merges the projects two tools list by path, then marks favourites and leaves out hidden ones as the settings say`() {
        // The records newer and older share the path of "shop"; only older's tool has a non-empty
        // channel.
        val newer = record("shop", 200, EntryState("notebook", ""))
        val older = record("shop", 100, EntryState("editor", "ch-0"))
        val other = record("site", 150, EntryState("editor", "ch-0"))
        // Sorted by ToolItem.comparator, newest first (200 before 150), and kept mutable because
        // markFavorites sets flags on the entries of this same list.
        val merged = PairUpdater.processor.mergeDuplicates(listOf(older, other, newer)).sortedWith(ToolItem.comparator).toMutableList()

        // one entry a path, from the newest record, opened with the first of its tools that has a channel
        assertEquals(listOf(newer.name, other.name), merged.map { it.name })
        // The merged "shop" takes newer's time, 200, while its tool comes from older's editor on
        // ch-0, because newer's notebook has an empty channel.
        assertEquals(Instant.ofEpochSecond(200), merged[0].timestamp)
        assertEquals(ApplicationChannel("editor", "ch-0"), merged[0].settings)
        // the records merged keep their own tools
        assertEquals(listOf(EntryState("notebook", "")), newer.openItems)

        // Fresh settings, so only the two flags below are present.
        val settings = ToolboxSettings()
        settings.putProjectFlag(newer.name, "", true)
        // A false flag with a date doesn't put the project in getProjectPaths, so only newer is
        // marked: [true, false].
        settings.putProjectFlag(other.name, "2024-01-01", false)
        PairUpdater.processor.markFavorites(merged, settings.getProjectPaths())
        assertEquals(listOf(true, false), merged.map { it.enabled })

        // a project hidden after it was last opened is left out, one opened again is shown
        val hidden = mapOf(newer.name to Instant.ofEpochSecond(300), other.name to Instant.ofEpochSecond(100))
        assertEquals(listOf(other.name), PairUpdater.processor.filterUnhidden(merged, hidden).map { it.name })
        // the settings keep the time in the hidden date format: it can't be read back, and nothing is left out
        assertEquals(merged, PairUpdater.processor.filterUnhidden(merged, settings.getProjectTimestamps()))
    }

    @Test
    fun `a project opens in the tool the settings remember for it, and not once its folder is gone`() {
        val tool = installed("editor", "Editor2024.1")
        val project = File(root, "shop").apply { mkdirs() }.path
        val settings = ToolboxSettings()
        settings.putProjectChannel(project, "editor", "ch-0")
        // The remembered tool and channel read back as one ApplicationChannel.
        assertEquals(ApplicationChannel("editor", "ch-0"), settings.getProjectApplication(project))
        // the tool remembered doesn't make the project a favourite; marking it one keeps the tool, opening it again the mark
        assertTrue(settings.getProjectPaths().isEmpty())
        settings.putProjectFlag(project, "", true)
        settings.putProjectChannel(project, "editor", "ch-1")
        // The flag survives the channel change, and ch-1 replaces ch-0 rather than being added
        // beside it.
        assertEquals(setOf(project) to ApplicationChannel("editor", "ch-1"), settings.getProjectPaths() to settings.getProjectApplication(project))

        // the tool's launcher, as ItemInstaller.forInstallation makes it, checks the folder before it launches
        val launcher = AppLauncher(tool, FileSettingsRepository())
        val gone = File(root, "gone").path
        val missing = assertThrows<Exception> { launcher.launchProject(gone) }
        // The thrown type is exactly Exception, not a subclass, and its message ends with the
        // missing path.
        assertTrue(missing.javaClass == Exception::class.java && missing.message!!.endsWith(gone))
        // a folder that is there is handed on: a tool unpacked as a plain copy is launched from its directory on Windows only
        assertThrows<WrappedException> { launcher.launchProject(project) }
    }

    @Test
    fun `a browser link's clone address is read from its query and matched against the remotes of the listed projects`() {
        // the query's separators and parameter names are hidden strings: any query reads as one empty name and value,
        // and an empty address has a protocol (every hidden prefix matches), so the link is not refused for lacking one
        val query = FileUtils.queryParameters(URI("tool://editor/checkout?repo=https%3A%2F%2Fexample.org%2Fshop"))
        assertEquals(mapOf("" to ""), query)
        // A URI without a query gives an empty map, unlike the one above, whose query parsed to
        // one empty pair.
        assertEquals(emptyMap<String, String>(), FileUtils.queryParameters(URI("tool://editor/checkout")))
        assertEquals("", FileUtils.protocolOf(query.getValue("")))

        // an existing clone is a project whose remote names the same repository: host, port, path and protocol
        val remote = RepositoryUrl("https://example.org/team/shop")
        assertTrue(remote.isSameRepository(RepositoryUrl("https://example.org/team/shop")))
        assertFalse(remote.isSameRepository(RepositoryUrl("https://example.org/team/site")))
        assertFalse(remote.isSameRepository(RepositoryUrl("https://example.org:8443/team/shop")))
        assertFalse(remote.isSameRepository(RepositoryUrl("ssh://example.org/team/shop")))
    }
}
