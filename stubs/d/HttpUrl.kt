// Stand-in for the relocated OkHttp URL (okhttp3.HttpUrl), returned by I5.d(): n = host.
package d

class HttpUrl internal constructor(private val url: okhttp3.HttpUrl) {
    fun n(): String = url.host
    override fun toString(): String = url.toString()
}
