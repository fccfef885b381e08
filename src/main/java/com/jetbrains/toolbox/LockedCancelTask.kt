package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedCancelTask(private val usageReporter: UsageReporter) : TimerTask() {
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
