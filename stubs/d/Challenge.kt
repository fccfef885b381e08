// Stand-in for the relocated OkHttp challenge (okhttp3.Challenge), returned by Ja.b(): c = scheme.
package d

class Challenge internal constructor(private val challenge: okhttp3.Challenge) {
    fun c(): String = challenge.scheme
}
