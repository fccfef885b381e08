package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedCancelTask(private val usageReporter: UsageReporter) : TimerTask() {
    override fun run() {
        usageReporter.runPerformanceSummary()
        usageReporter.stateLock.withLock {
            if (!usageReporter.isEnabled) {
                usageReporter.hourlyTimer.cancel()
            }
            AppScope.launch(TimerResetCoroutine(null, this))
        }
    }
}
