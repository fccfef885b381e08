package com.jetbrains.toolbox

import java.util.TimerTask
import kotlinx.coroutines.runBlocking

class CoroutineRunTask(private val appState: AppState2) : TimerTask() {
    override fun run() {
        runBlocking(block = BlockingRunCoroutine(null, this))
    }
}
