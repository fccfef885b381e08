// Stand-in for the relocated OkHttp request body (okhttp3.RequestBody): I7.a = its Companion, a(contentType, content) = create.
package d

import okhttp3.RequestBody.Companion.toRequestBody

class I7 internal constructor(internal val body: okhttp3.RequestBody) {
    companion object a {
        fun a(contentType: IZ?, content: String): I7 = I7(content.toRequestBody(contentType?.type))
    }
}
