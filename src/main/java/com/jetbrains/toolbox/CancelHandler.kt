/*
 * Bridges coroutine completion to okhttp: invoking the handler with any cause, null included,
 * cancels the call.
 */
package com.jetbrains.toolbox

import okhttp3.Call

/** Cancels the HTTP call when the coroutine that awaits it is cancelled. */
class CancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
