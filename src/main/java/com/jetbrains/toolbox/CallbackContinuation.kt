/*
 * Bridges an OkHttp asynchronous call to a suspended coroutine: the callback resumes the held
 * continuation with the response on success, or with the IOException on failure.
 */
package com.jetbrains.toolbox

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

public class CallbackContinuation internal constructor(private val cont: CancellableContinuation<Response>) : Callback {
    public override fun onResponse(call: Call, response: Response) {
        cont.resumeWith(Result.success(response))
    }

    public override fun onFailure(call: Call, e: IOException) {
        // If the continuation was already cancelled, the failure is dropped instead of being
        // passed on to it.
        if (cont.isCancelled) {
            return
        } else {
            cont.resumeWith(Result.failure(e))
        }
    }
}
