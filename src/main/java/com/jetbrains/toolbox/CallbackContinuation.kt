package com.jetbrains.toolbox

import d.Ih
import d.Ij
import d.Ja
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation

public class CallbackContinuation internal constructor(private val cont: CancellableContinuation<Ja>) : Ij {
    public override fun a(call: Ih, response: Ja) {
        cont.resumeWith(Result.success(response))
    }

    public override fun a(call: Ih, t: IOException) {
        if (cont.isCancelled) {
            return
        } else {
            cont.resumeWith(Result.failure(t))
        }
    }
}
