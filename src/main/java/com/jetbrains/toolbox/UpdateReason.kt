/*
 * Lists the triggers for a tool-list refresh; ApplicationEvent names the same enum.
 */
package com.jetbrains.toolbox

/** Why the tool list is refreshed; ItemInstaller.requestUpdate takes it and sends it on its events. */
enum class UpdateReason {
    USER_REQUEST,
    SCHEDULED_UPDATE,
    LOCAL_FEED_UPDATED,
    PROJECTS_DETECTED,
    WINDOW_SHOWN,
    LICENSE_INFO_CHANGED,
}

typealias ApplicationEvent = UpdateReason
