package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.EntryState
import com.jetbrains.toolbox.model.RepositoryUrl
import com.jetbrains.toolbox.model.Theme
import java.time.Instant

/**
 * @property id can be Any identifier of a tool toolId, projectId etc
 * @property name User-friendly name to be shown on the UI for this tool
 * @property path path to the tool in FS or in Cloud.
 * @property timestamp - time of item creation
 * @property lightIconPath - link to small icon to be shown at the left side of the tab
 * @property darkIconPath - link to small icon to be shown at the left side of the tab
 * @property openItems - Collection of tool items to be shown in panel
 * @property infos - Additional tool information (connection url, server url) to be shown in the panel
 * @property settings - settings applied to this tool.
 */
data class ToolItem(
    val id: String,
    val name: String,
    val path: String,
    val timestamp: Instant,
    val lightIconPath: String = "",
    val darkIconPath: String = "",
    val openItems: MutableList<EntryState> = mutableListOf(),
    val infos: MutableList<RepositoryUrl> = mutableListOf(),
    var settings: ApplicationChannel = ApplicationChannel.default(),

    var enabled: Boolean = false
) {

    fun iconPathFor(theme: Theme): String {
        return DataUrlCache.decodeDataUrl(
            when {
                theme == Theme.Light && lightIconPath.isNotEmpty() -> lightIconPath
                theme == Theme.Dark && darkIconPath.isNotEmpty() -> darkIconPath
                lightIconPath.isNotEmpty() -> lightIconPath
                darkIconPath.isNotEmpty() -> darkIconPath
                else -> ""
            }
        )
    }

    /**
     * Appends every item of [other] that is not already present
     * */
    fun addItemsFrom(other: ToolItem) {
        other.openItems.forEach { addItem(it) }
    }

    /**
     * Clears list items
     * */
    fun clearItems() {
        openItems.clear()
    }

    /**
     * Appends [item] if not exists
     * */
    fun addItem(item: EntryState) {
        if (!openItems.contains(item)) openItems.add(item)
    }

    /**
     * Appends [info] if not exists
     * */
    fun addInfo(info: RepositoryUrl) {
        if (!infos.contains(info)) infos.add(info)
    }

    /**
     * Copy of this item with its own copies of the item and info lists
     * */
    fun copyWithNewLists(): ToolItem {
        return copy(openItems = openItems.toMutableList(), infos = infos.toMutableList())
    }

    /**
     * Sorter delegate for [ToolItem]s
     * */
    companion object {
        val comparator = Comparator<ToolItem>(ProjectComparators::compareEntriesNormally)
    }
}
