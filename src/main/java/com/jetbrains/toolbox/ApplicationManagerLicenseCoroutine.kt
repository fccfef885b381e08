/*
 * Reports a license-info change by emitting the matching update-state event through the manager.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationManager.emitLicenseInfoChanged() {
  emitUpdateState(ApplicationEvent.LICENSE_INFO_CHANGED)
}
