package com.jetbrains.toolbox

import c.a.A_
import d.Ih
import d.Ij
import d.Ja
import java.io.IOException

public class CallbackContinuation internal constructor(private val cont: A_<Ja>) : Ij {
    public override fun a(call: Ih, response: Ja) {
        cont.a(Result.success(response))
    }

    public override fun a(call: Ih, t: IOException) {
        if (cont.g()) {
            return
        } else {
            cont.a(Result.failure(t))
        }
    }
}
