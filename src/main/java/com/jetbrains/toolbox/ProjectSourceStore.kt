/*
 * Keeps the recent projects of every installed tool. updateModel stores the installation list and
 * starts a rescan only when that list has changed, while refresh always starts one. Both end in
 * dispatchEvent, which on a background task scans every tool's records, attaches the projects to
 * the installations through PairUpdater, publishes the result in currentItems and then sends the
 * event. A records file is parsed again only when its modification time is newer than the time
 * cached for its path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.EntryState
import com.jetbrains.toolbox.model.ScanConfig
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * The recent projects of the installed tools: each tool's records read by [ToolboxItemScanner], and read again only
 * when they changed since [cache] took them. The projects carry the tool that lists them.
 */
class ProjectSourceStore(private val cache: ItemCache) : AbstractStateHolder() {
    /**
     * Lets only one rescan run at a time, so each event is sent right after the items of its own
     * scan are published.
     */
    private val lock = ReentrantLock()
    private val tools = AtomicReference(listOf<ToolInstallation>())

    override fun updateModel(itemModel: ItemModel) {
        val installed = itemModel.items.flatMap { it.getItems() }
        // getAndSet stores the new list and returns the old one in one step, so an equal list
        // causes no rescan.
        if (installed != tools.getAndSet(installed)) {
            dispatchEvent(Event.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun refresh() {
        dispatchEvent(Event.FORCED_UPDATE)
    }

    private fun dispatchEvent(event: Event) {
        AppScope.runAsync {
            lock.withLock {
                // The list is read inside the task, so a rescan uses the newest list even if
                // several updates arrived before it ran.
                val installed = tools.get()
                val found = installed.flatMap { tool -> projectsOf(tool) }
                currentItems.set(PairUpdater.processor.attachLocalItems(installed, found))
                eventsChannel.send(event)
            }
        }
    }

    private fun projectsOf(tool: ToolInstallation): List<ToolItem> {
        // a tool that names its settings directory keeps its records there
        val settingsName = tool.item.config?.name?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val config = ScanConfig(RECORDS_FILE, settingsName)
        return try {
            ToolboxItemScanner.instance.listCandidatePaths(config).flatMap { path ->
                val records = File(path)
                val modified = records.lastModified()
                // Example: a cached time of 1000 and a file time of 1500 make the file parse
                // again; equal times reuse the cached items.
                if (cache.getTimestamp(path) < modified) {
                    val items = ToolboxItemScanner.instance.scanItems(config, records)
                    items.forEach { it.addItem(EntryState.fromInstallation(tool, "")) }
                    cache.put(path, CacheEntry(items, modified))
                }
                cache.getItems(path)
            }
        } catch (e: Throwable) {
            Logger.warn(e, tool.toString())
            emptyList()
        }
    }

    companion object {
        // the name of the records file is one of the hidden strings, empty in this build
        private const val RECORDS_FILE = ""

        /** A parser factory that reads no document type declarations and no external entities. */
        fun newDocumentBuilderFactory(): DocumentBuilderFactory? = try {
            DocumentBuilderFactory.newInstance().apply {
                setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
                isExpandEntityReferences = false
            }
        } catch (e: ParserConfigurationException) {
            // A factory that refuses a setting is logged and returned as null, never half set up,
            // so callers must handle null.
            Logger.warn(e)
            null
        }
    }
}
