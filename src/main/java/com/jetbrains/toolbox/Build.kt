/*
 * Gives two model types second names in the root package.
 */
package com.jetbrains.toolbox

/** The feed item under the name its root-package callers use. */
typealias Build = com.jetbrains.toolbox.model.FeedItem

typealias ChannelSettings = com.jetbrains.toolbox.model.ApplicationInfo
