/*
 * Flushes the usage reporter's queued events each time the timer fires; instanceInfo is stored but
 * unused.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SessionInfo
import java.util.TimerTask

internal class InstanceRefreshTask(
    private val usageReporter: UsageReporter,
    private val instanceInfo: SessionInfo
) : TimerTask() {
    override fun run() {
        usageReporter.flushEvents()
    }
}
