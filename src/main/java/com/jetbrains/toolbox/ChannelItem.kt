/*
 * Pairs a target build with the installation state it replaces and the patch path to it; tool()
 * returns the build.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

/** A build a channel can move to: the installation state it replaces, if any, and the patch path to it. */
data class ChannelItem(val installState: ToolInstallState?, val update: FeedItem, val graphPath: UpdatePath?) {
    fun tool(): FeedItem = update
}
