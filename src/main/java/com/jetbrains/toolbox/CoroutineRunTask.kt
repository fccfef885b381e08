/*
 * Runs a BlockingRunCoroutine from a timer, blocking the timer thread until it completes.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlinx.coroutines.runBlocking

class CoroutineRunTask(internal val appState: TaskRunner) : TimerTask() {
    override fun run() {
        runBlocking(block = BlockingRunCoroutine(null, this))
    }
}
