/*
 * Wraps an externally set callback as a TimerTask, passing itself when run.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class CallbackTimerTask : TimerTask() {
    lateinit var callback: (CallbackTimerTask) -> Unit

    override fun run() {
        callback(this)
    }
}
