/*
 * Declares how a channel state is looked up from a channel directory, application type, channel id
 * and detected flag.
 */
package com.jetbrains.toolbox

import java.io.File

/** Gives the channel state of a tool install found on disk: its channel directory, application type and channel id. */
interface BuildLocator {
    fun locate(channelDir: File, appType: String, channelId: String, detected: Boolean): ToolInstallState
}

typealias LocalToolRegistry = BuildLocator
