package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.FeedItem
import kotlinx.serialization.Serializable

/** The app's own update state sent to the UI: whether a newer build is offered, and the builds of its channel. */
@Serializable
data class AppState(
    val updateAvailable: Boolean = false,
    val updateVersion: String? = null,
    val helpLinkUrl: String? = null,
    val transferSettings: Boolean = false,
    val channels: List<String> = emptyList(),
    val releases: ReleaseList = ReleaseList(),
    val checking: Boolean = false,
) : SessionInfo() {
    /** The state as shown while a check is [checking] or not. */
    fun stateFlowValue(checking: Boolean): AppState = copy(checking = checking)
}

/** The builds of the app's channel, ordered by build number. */
@Serializable
data class ReleaseList(val releases: List<BuildInfo> = emptyList())

/** The result of an update check: whether it applies, the build to update to, and the state for the UI. */
data class StateHolder(val isCheckEnabled: Boolean, val filtersOverrideJob: FeedItem?, val value: AppState)

/** The update settings under the name ProductCatalog imports. */
typealias UpdateSettings = com.jetbrains.toolbox.model.UpdateSettings
