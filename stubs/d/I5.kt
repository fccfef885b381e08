// Stand-in for the relocated OkHttp request (okhttp3.Request): b = newBuilder, d = url, f = headers.
package d

class I5 internal constructor(internal val request: okhttp3.Request) {
    fun b(): I6 = I6(request.newBuilder())
    fun d(): HttpUrl = HttpUrl(request.url)
    fun f(): okhttp3.Headers = request.headers
}
