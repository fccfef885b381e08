/*
 * Holds two settings actions for updating all tools automatically: DispatchKeys sets the flag to
 * true on the settings passed in, and DispatchKeysAlt sets it to false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

/** The settings change of the app's link that turns automatic updates on. */
object DispatchKeys : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        settings.notifications.updateAllAutomatically = true
    }
}

/** The settings change of the app's link that turns automatic updates off. */
object DispatchKeysAlt : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        settings.notifications.updateAllAutomatically = false
    }
}
