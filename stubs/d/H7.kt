// Stand-in for the relocated OkHttp Authenticator (okhttp3.Authenticator): a = authenticate, which OkHttp calls through authenticate.
package d

interface H7 : okhttp3.Authenticator {
    fun a(route: Jh?, response: Ja): I5?

    override fun authenticate(route: okhttp3.Route?, response: okhttp3.Response): okhttp3.Request? =
        a(route?.let(::Jh), Ja(response))?.request
}
