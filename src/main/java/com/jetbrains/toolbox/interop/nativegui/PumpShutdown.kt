/*
 * Tidies settings in two steps: it normalizes project paths first, then removes projects that are
 * missing.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.model.ToolboxSettings

internal object PumpShutdown : (ToolboxSettings) -> Unit {
  override fun invoke(settings: ToolboxSettings) {
    settings.normalizeProjectPaths()
    settings.removeMissingProjects()
  }
}
