package com.jetbrains.toolbox

import d.Ih

/** Cancels the HTTP call when the coroutine that awaits it is cancelled. */
class CancelHandler(private val call: Ih) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.a()
    }
}
