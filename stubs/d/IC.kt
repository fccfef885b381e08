// Stand-in for the relocated OkHttp Credentials (okhttp3.Credentials): a = basic.
package d

object IC {
    fun a(username: String, password: String): String = okhttp3.Credentials.basic(username, password)
}
