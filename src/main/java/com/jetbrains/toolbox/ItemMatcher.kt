package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem

/**
 * Groups local installations by application type and looks up a patch chain for a requested item.
 */
class ItemMatcher(localItems: List<ToolInstallation>, patches: List<Application>) {
    private val groups = mutableMapOf<String, PatchPlanner>()

    init {
        val set = mutableSetOf<String>()
        for (installation in localItems) {
            val name = installation.name
            if (name !in set) {
                set.add(name)
                groups[name] = PatchPlanner(name, localItems, patches)
            }
        }
    }

    fun findBestMatch(item: FeedItem): GraphNode? {
        val key = item.applicationType
        val planner = groups[key] ?: return null
        return planner.findPlan(item)
    }
}
