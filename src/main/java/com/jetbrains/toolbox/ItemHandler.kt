/*
 * This is the contract for receivers of builds from a link: LinkHandler asks each handler in turn
 * whether it ignores an item, and gives the item to the first one that doesn't.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

/** Takes the builds a link offers: the app's own updates (UpdateManager) and the tools (ItemInstaller). */
interface ItemHandler {
    /** Whether this handler leaves [item] to the others. */
    fun isIgnored(item: FeedItem): Boolean

    /**
     * LinkHandler calls this only on the first handler in its list whose isIgnored returned false
     * for the item.
     */
    suspend fun handleItem(item: FeedItem)
}

/** The same contract under the name UpdateManager implements. */
typealias FeedItemFilter = ItemHandler
