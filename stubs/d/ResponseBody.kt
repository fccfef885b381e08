// Stand-in for the relocated OkHttp response body (okhttp3.ResponseBody), returned by Ja.j(): c = byteStream, d = source, e = bytes, f = string.
package d

import e.BufferedSource
import java.io.InputStream

class ResponseBody internal constructor(private val body: okhttp3.ResponseBody) {
    fun c(): InputStream = body.byteStream()
    fun d(): BufferedSource = BufferedSource(body.source())
    fun e(): ByteArray = body.bytes()
    fun f(): String = body.string()
}
