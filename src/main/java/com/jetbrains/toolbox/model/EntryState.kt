/*
 * Builds the identity a tool is opened by. From an installation it takes the item id, channel name
 * and given argument; from a feed item it takes only the id.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.ToolInstallation

/** A tool that can open a project: the tool's id, its channel and the argument it is opened with. */
data class EntryState(val toolId: String, val channelId: String = "", val argument: String = "") {
    companion object {
        fun fromInstallation(installation: ToolInstallation, argument: String) =
            EntryState(installation.item.id, installation.channelName, argument)

        /**
         * Channel and argument stay at their empty defaults here.
         */
        fun create(item: FeedItem) = EntryState(item.id)
    }
}
