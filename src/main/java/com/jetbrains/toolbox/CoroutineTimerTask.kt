/*
 * Starts the scheduled update check in AppScope, returning the timer thread at once.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class CoroutineTimerTask(val owner: ItemInstaller) : TimerTask() {
    override fun run() {
        AppScope.launch { ScheduledUpdateCheckContinuation(this).invokeSuspend() }
    }
}
