// Stand-in for the relocated OkHttp form body builder (okhttp3.FormBody.Builder): a(name, value) = add, a() = build.
package d

class IL {
    private val builder = okhttp3.FormBody.Builder()

    fun a(name: String, value: String): IL = apply { builder.add(name, value) }
    fun a(): I7 = I7(builder.build())
}
