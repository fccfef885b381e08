/*
 * Keeps the current project list in an AtomicReference and rebuilds it under a lock whenever a
 * registry's state flow emits or the project settings change. Each rebuild merges duplicates,
 * marks favourites from the stored paths, drops hidden entries by timestamp, sorts, passes the
 * list to the processor and then publishes it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.RepositoryUrl
import com.jetbrains.toolbox.model.ToolboxSettings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * The project list: the projects of every source ([registries]) merged into one entry a path, marked favourite and
 * left out while hidden as the settings say, and built again when a source or the project settings change.
 */
class PairUpdater(private val registries: List<AbstractStateHolder>, private val settingsStore: SettingsStore) {
    private val lock = ReentrantLock()
    /**
     * Readers get the last published list without taking the lock. The list is empty until the
     * first rebuild.
     */
    private val current = AtomicReference(listOf<ToolItem>())

    init {
        // Each subscription reads the settings at emission time, so a change in any one source
        // rebuilds the list from all of them.
        registries.forEach { it.stateFlow.subscribe { rebuild(settingsStore.getSettings()) } }
    }

    val projects: List<ToolItem>
        get() = current.get()

    /** The listed project whose VCS remote is the repository [url], if there is one. */
    fun addInfo(url: RepositoryUrl): ToolItem? = projects.firstOrNull { project -> project.infos.any { it.isSameRepository(url) } }

    suspend fun update(old: ToolboxSettings, new: ToolboxSettings) {
        // Only a change in the projects section triggers a rebuild; other settings changes leave
        // the list as it is.
        if (old.projects != new.projects) rebuild(new)
    }

    /**
     * The lock keeps rebuilds triggered by different flows from running at the same time.
     */
    private fun rebuild(settings: ToolboxSettings) = lock.withLock {
        val merged = processor.mergeDuplicates(registries.flatMap { it.items })
        val favorites = processor.markFavorites(merged, settings.getProjectPaths())
        val shown = processor.filterUnhidden(favorites, settings.getProjectTimestamps()).sortedWith(ToolItem.comparator)
        try {
            // A failure in updateProjects is logged and does not stop the new list from being
            // published.
            processor.updateProjects(shown)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
        current.set(shown)
    }

    companion object {
        val processor: ProjectListProcessor = ProjectListProcessor.instance

        /**
         * Shared by all instances and keyed by String; ConcurrentHashMap allows reads and writes
         * from several threads.
         */
        private val descriptors = ConcurrentHashMap<String, RepositoryUrl>()

        /** The VCS remote of each project directory, read once. */
        fun descriptorCache(): MutableMap<String, RepositoryUrl> = descriptors
    }
}
