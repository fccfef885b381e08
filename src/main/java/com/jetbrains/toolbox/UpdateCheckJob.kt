/*
 * Ignores its Unit input and has the update manager refresh its state.
 */
package com.jetbrains.toolbox

internal class UpdateCheckJob(private val manager: UpdateManager) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        manager.refreshState()
    }
}
