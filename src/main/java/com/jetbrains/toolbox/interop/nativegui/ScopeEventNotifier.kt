/*
 * Suspending handler that passes each ReleaseInfo it receives, unchanged, to the notifier's
 * progress report.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.ReleaseInfo

internal class ScopeEventNotifier(private val controller: Notifier) : suspend (ReleaseInfo) -> Unit {
    override suspend fun invoke(event: ReleaseInfo) = run(event)

    suspend fun run(event: ReleaseInfo) {
        controller.reportProgress(event)
    }
}
