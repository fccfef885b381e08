// Stand-in for the relocated OkHttp request builder (okhttp3.Request.Builder): a(url), a(name, value) = header, b(name, value) = addHeader, a() = get, a(body) = post, b() = build.
package d

class I6 internal constructor(private val builder: okhttp3.Request.Builder) {
    constructor() : this(okhttp3.Request.Builder())

    fun a(url: String): I6 = apply { builder.url(url) }
    fun a(name: String, value: String): I6 = apply { builder.header(name, value) }
    fun b(name: String, value: String): I6 = apply { builder.addHeader(name, value) }
    fun a(): I6 = apply { builder.get() }
    fun a(body: I7): I6 = apply { builder.post(body.body) }
    fun b(): I5 = I5(builder.build())
}
