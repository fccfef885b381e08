/*
 * Exercises the update flow on real files: picking a patch chain over a full package, filtering
 * feed items by licence codes and offer period, rolling back through a version history kept on
 * disk, keeping a skipped build in a channel's settings, and the task manager's rules of one
 * update per channel and blocks run only while idle. All fixtures live under one temporary
 * directory. The coroutine tests run inside runBlocking, whose single event loop lets launched
 * blocks move on only where the test yields or suspends.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.ItemConfig
import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateTest {
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own fresh directory; nothing here deletes it.
     */
    private val tools = Files.createTempDirectory("tools").toFile()

    @Test
    fun `an update takes the patch chain only while it is cheaper than the full package`() {
        // The install directory holds an empty tool.sh so that the launcher named for the
        // installed item exists on disk.
        val dir = File(tools, "apps/tool/1.0").apply { mkdirs(); File(this, "tool.sh").writeText("") }
        val local = installed(tool("tool", "1.0", 1, launcher = "tool.sh"), dir, tools)
        // Two chained patches: 1.0 to 2.0 of 40 bytes, then 2.0 to 3.0 of 20 bytes.
        val patches = listOf(Application("tool", "1.0", "2.0", size = 40), Application("tool", "2.0", "3.0", size = 20))

        val matcher = ItemMatcher(listOf(local), patches)
        // Reaching 2.0 needs only the first patch, so the chain is expected to start from the
        // installed item and hold that one patch.
        val chain = matcher.findBestMatch(tool("tool", "2.0", 2))!!
        assertEquals(local, chain.descriptor())
        assertEquals(listOf("2.0"), chain.patchList().map { it.toVersion })
        // Two patches of 60 bytes are not allowed against a package of 100 (at most 100 * (1 - 2 * 0.25))
        assertNull(matcher.findBestMatch(tool("tool", "3.0", 3)))
    }

    @Test
    fun `a feed item's licence tells the app's own builds and its other product codes, its dates how long it is offered`() {
        val item = JsonUtils.json().decodeFromString(FeedItem.serializer(), """{"id":"TA","name":"tool","build":"2",
            |"buildInfo":{},"url":"","buildVersion":{"order_value":1},"fileSetting":{"os":"Linux","archiveKind":"Copy","url":"","size":0},
            |"license":{"codes":["TB"],"compatibility":"1"},"config":{"validUntil":"2020-02-01T00:00:00Z"}}""".trimMargin())
        // the app's own build carries a compatibility, a tool's build none
        assertTrue(UpdateManager.isSupported(item.compatibility))
        assertFalse(UpdateManager.isSupported(tool("tool", "2.0", 2).compatibility))

        // TB is not the item's id (TA) but one of its licence codes, so acceptance here depends on
        // the licence's other codes.
        val byOtherCode = UpdateFilter("TB", null, null, emptyList())
        // With the config removed the item is accepted, and with it (next line) declined, so the
        // validUntil it carries is what ends the offer.
        assertEquals(FilterResult.ACCEPTED, byOtherCode.evaluate(item.copy(config = null)))
        assertEquals(FilterResult.DECLINED, byOtherCode.evaluate(item))
        // TC is neither the id nor a licence code, so the item is declined even with no config.
        assertEquals(FilterResult.DECLINED, UpdateFilter("TC", null, null, emptyList()).evaluate(item.copy(config = null)))
    }

    @Test
    fun `a rollback makes the build before the current one current again`() {
        // Both builds record into this one directory, which the last assertion reloads from disk.
        val history = File(tools, "history")
        // the build before was released some time ago
        val old = installed(tool("tool", "1.0", 1).copy(config = ItemConfig(releaseDate = "2020-01-01")), File(tools, "1.0"), history)
        val new = installed(tool("tool", "2.0", 2), File(tools, "2.0"), history)
        val controller = ItemActionController(FileSettingsRepository(), HistoryProvider())

        // The order matters: install then update makes new the current build and old the one
        // before it.
        controller.install(old)
        controller.update(new)
        assertEquals(new, controller.store.history(new.channel).selectItem(listOf(new, old)))
        // findFeedItem is expected to give the build before the current one, the target a rollback
        // goes back to.
        assertEquals(old, controller.store.history(new.channel).findFeedItem(listOf(new, old)))

        controller.rollback(new, old)
        // The history is read back through VersionHistory.load rather than the controller's store,
        // so the rollback must have been written to disk.
        assertEquals(old, VersionHistory.load(history).selectItem(listOf(new, old)))
    }

    @Test
    fun `a skipped build is no longer offered to the channel`() = runBlocking {
        val current = installed(tool("tool", "1.0", 1), File(tools, "1.0"), File(tools, "settings"))
        val offered = tool("tool", "2.0", 2)
        val settings = FileSettingsRepository()
        // A filter made from the installed 1.0 accepts the newer 2.0 of the same tool before
        // anything is skipped.
        val filter = UpdateFilter.Factory.create(current)
        assertEquals(FilterResult.ACCEPTED, filter.evaluate(offered))

        filter.addSkippedUpdate(offered.build)
        // The filter is written into the channel's settings, and the next line rebuilds it only
        // from that stored form, so the skip must survive the round trip.
        settings.updateSettings(current.channel, ApplySourceValue(filter))

        val stored = UpdateFilter.Factory.fromJson(settings.loadSettings(current.channel))
        assertEquals(FilterResult.SKIPPED, stored.evaluate(offered))
        // Another tool's build is declined, not skipped, since the filter belongs to the installed
        // item.
        assertEquals(FilterResult.DECLINED, stored.evaluate(tool("other", "2.0", 2)))
    }

    @Test
    fun `a scheduled check updates a channel once, another update of it is refused until the first ends`() = runBlocking {
        val appState = TaskRunner()
        val tasks = TaskManager(appState)
        val current = installed(tool("tool", "1.0", 1), File(tools, "1.0"), tools)
        val first = appState.createProgress("check", ProgressMode.HIDDEN, false)

        // The first progress for the channel is accepted and returned as is, and registers a task
        // for it.
        assertEquals(first, tasks.updateItemProgress(current, first))
        assertNotNull(tasks.findTask(current))
        // While that task runs, a second progress for the same channel is refused with null.
        assertNull(tasks.updateItemProgress(current, appState.createProgress("again", ProgressMode.HIDDEN, false)))
        first.finish()
        // Finishing the progress removes the channel's task.
        assertNull(tasks.findTask(current))
        // a progress that has already finished leaves no task behind
        tasks.updateItemProgress(current, appState.createProgress("done", ProgressMode.HIDDEN, false).apply { finish() })
        assertNull(tasks.findTask(current))
    }

    @Test
    fun `the app's own update is installed while no task runs, and no tool task starts meanwhile`() = runBlocking {
        val appState = TaskRunner()
        val tasks = TaskManager(appState)
        val current = installed(tool("tool", "1.0", 1), File(tools, "1.0"), tools)
        fun progress() = appState.createProgress("tool", ProgressMode.HIDDEN, false)
        var ran = false

        tasks.runWhenIdle {
            // Inside the block no tool progress may start, so the manager refuses it with null.
            assertNull(tasks.updateItemProgress(current, progress()))
            ran = true
        }
        // runWhenIdle returns only after its block has run.
        assertTrue(ran)
        // That progress is never finished, so its task stays registered on this manager.
        assertNotNull(tasks.updateItemProgress(current, progress()))

        // a second block waits while another runs
        val idle = TaskManager(appState)
        val first = CompletableDeferred<Unit>()
        // The first block suspends on the deferred; the yield after it lets that block start and
        // hold the manager.
        launch { idle.runWhenIdle { first.await() } }
        yield()
        val second = launch { idle.runWhenIdle {} }
        // This yield gives the second block its chance to start; staying active shows it waits for
        // the first.
        yield()
        assertTrue(second.isActive)
        first.complete(Unit)
        // The second block is cancelled rather than awaited, so the test does not depend on when
        // it would run.
        second.cancel()
    }
}
