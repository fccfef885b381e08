// Stand-in for the relocated OkHttp Callback (okhttp3.Callback): a(call, response) = onResponse, a(call, t) = onFailure, which OkHttp calls through the real callback.
package d

import java.io.IOException

interface Ij : okhttp3.Callback {
    fun a(call: Ih, response: Ja)
    fun a(call: Ih, t: IOException)

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) = a(Ih(call), Ja(response))
    override fun onFailure(call: okhttp3.Call, e: IOException) = a(Ih(call), e)
}
