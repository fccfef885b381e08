/*
 * Hourly reporting task that sends the performance summary outside the lock, then holds stateLock
 * to check enabled together with hourlyTimer. If statistics are off, it cancels the timer. Either
 * way it launches a coroutine that checks enabled again before sending metrics.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedCancelTask(internal val usageReporter: UsageReporter) : TimerTask() {
    override fun run() {
        usageReporter.sendPerformanceSummary()
        usageReporter.stateLock.withLock {
            if (!usageReporter.enabled) {
                usageReporter.hourlyTimer.cancel()
            }
            AppScope.launch(TimerResetCoroutine(null, this))
        }
    }
}

// Sends what the hourly task collected, unless statistics were turned off meanwhile.
internal class TimerResetCoroutine(private val continuation: Any?, private val owner: LockedCancelTask) : suspend () -> Unit {
    override suspend fun invoke() {
        if (owner.usageReporter.enabled) owner.usageReporter.sendMetricsIfUpdated()
    }
}
