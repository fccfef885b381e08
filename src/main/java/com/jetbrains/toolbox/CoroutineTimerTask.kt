package com.jetbrains.toolbox

import java.util.TimerTask

class CoroutineTimerTask(private val itemInstaller: ItemInstaller) : TimerTask() {
    override fun run() {
        AppScope.launch(ScheduledUpdateCheckContinuation(null, this))
    }
}
