// Stand-in for the relocated OkHttp client (okhttp3.OkHttpClient), returned by I2.E(): a = newCall.
package d

class OkHttpClient internal constructor(private val client: okhttp3.OkHttpClient) {
    fun a(request: I5): Ih = Ih(client.newCall(request.request))
}
