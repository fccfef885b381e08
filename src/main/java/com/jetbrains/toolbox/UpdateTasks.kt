/*
 * Wraps single calls into UpdateScheduler and UpdateManager as suspend function objects, so they
 * can be passed where suspend lambdas are expected. Every UpdateReason given to RefreshWatcher
 * leads to the same scheduleNext call. PendingUpdates returns whatever TaskManager's findTask
 * yields for an installation, null included.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

/** One scheduled update check of [owner]. */
internal class CheckTask(private val owner: UpdateScheduler, private val continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = owner.runCheck()
}

/** Schedules the next update check when the tool list was refreshed. */
internal class RefreshWatcher(private val owner: UpdateScheduler, private val continuation: Any?) : suspend (UpdateReason) -> Unit {
    override suspend fun invoke(reason: UpdateReason) = owner.scheduleNext()
}

/** Shows the app's own update state again after [manager]'s sources changed. */
internal class StateRefreshJob(private val manager: UpdateManager) : suspend () -> Unit {
    override suspend fun invoke() = manager.refreshState()
}

/** The operations under way on the installations, as the channels' view models show them. */
class PendingUpdates(private val tasks: TaskManager) {
    fun forInstallation(installation: ToolInstallation): NamedFlag? = tasks.findTask(installation)
}
