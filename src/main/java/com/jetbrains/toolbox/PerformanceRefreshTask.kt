/*
 * Timer task that, at most once every five minutes, reloads the telemetry setting and sends one
 * performance event.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceRefreshTask(private val usageReporter: UsageReporter) : TimerTask() {
    companion object {
        private val sample = ""
    }

    override fun run() {
        // only once five minutes have passed since the last check
        if (Instant.now() >= usageReporter.lastCheck.plusMillis(300000)) {
            usageReporter.setEnabled(usageReporter.contextProvider.getSettings().telemetry.enabled)
            val event = AnalyticsGroups.PERFORMANCE_GROUP.id
            usageReporter.sendEvent(event, sample)
            // The check time is stored only after the event is sent, so a throwing send leaves the
            // next run due again.
            usageReporter.lastCheck = Instant.now()
        }
    }
}
