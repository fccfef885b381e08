/*
 * Declares the serializable history of actions on a channel and three service interfaces: one
 * gives channel histories, one the feed catalogue, and one fills a tool's settings model. The
 * default methods are second names that forward to the abstract ones, so an implementer supplies
 * only getHistory, removeHistory, getTools, getExtras, refresh, getRefreshSignal and the two
 * populate methods.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.Application
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.serialization.Serializable

/** What was done to a channel. */
@Serializable
enum class ActionType { Install, Update, Rollback, Downgrade }

/** One action on a channel: the build it left current, and when. */
@Serializable
data class HistoryEntry(val action: ActionType, val build: Build, val timestamp: String)

/** The actions on a channel, oldest first, as the channel's history file holds them. */
@Serializable
class History(val entries: MutableList<HistoryEntry> = mutableListOf())

/** Gives the history of each channel. */
interface Environment {
    fun getHistory(channel: ToolInstallState): VersionHistory

    fun removeHistory(channel: ToolInstallState)

    fun history(channel: ToolInstallState): VersionHistory = getHistory(channel)
}

/** The catalogue: the tools and patches of the feeds. */
interface AppConfig {
    fun getTools(): List<Build>

    fun getExtras(): List<Application>

    suspend fun refresh(visibleProgress: Boolean = false): Boolean

    fun getRefreshSignal(): EventStream<Unit>

    /**
     * Both names return the same list as getTools.
     */
    fun listEntries(): List<Build> = getTools()

    fun feed(): List<Build> = getTools()

    // refresh called with an explicit continuation, as its default-arguments bridge calls it
    fun execute(visibleProgress: Boolean, continuation: Continuation<Any?>): Any? =
        suspend { refresh(visibleProgress) }.startCoroutineUninterceptedOrReturn(continuation)
}

/** Fills a tool's settings model for the UI: at once, and then with what takes longer. */
interface ItemAction {
    fun populate(item: ToolInstallation, model: AppSettings)

    suspend fun populateAsync(item: ToolInstallation, model: AppSettings)
}
