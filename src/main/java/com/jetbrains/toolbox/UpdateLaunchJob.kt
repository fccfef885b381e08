/*
 * Wraps the manager in a new StateRefreshJob and hands it to AppScope.launch, refreshing nothing
 * directly.
 */
package com.jetbrains.toolbox

internal class UpdateLaunchJob(private val manager: UpdateManager) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        AppScope.launch(StateRefreshJob(manager))
    }
}
