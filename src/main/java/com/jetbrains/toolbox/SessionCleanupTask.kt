/*
 * Each timer tick asks the update scheduler to run a check.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class SessionCleanupTask(private val updateScheduler: UpdateScheduler) : TimerTask() {
    override fun run() {
        updateScheduler.triggerCheck()
    }
}
