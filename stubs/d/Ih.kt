// Stand-in for the relocated OkHttp call (okhttp3.Call): a(callback) = enqueue, a() = cancel, b = isCanceled.
package d

class Ih internal constructor(private val call: okhttp3.Call) {
    fun a(responseCallback: Ij) = call.enqueue(responseCallback)
    fun a() = call.cancel()
    fun b(): Boolean = call.isCanceled()
}
