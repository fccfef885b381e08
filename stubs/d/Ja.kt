// Stand-in for the relocated OkHttp response (okhttp3.Response): a = header, b = challenges, d = request, g = code, j = body.
package d

class Ja internal constructor(private val response: okhttp3.Response) {
    fun a(name: String, defaultValue: String?): String? = response.header(name, defaultValue)
    fun b(): List<Challenge> = response.challenges().map(::Challenge)
    fun d(): I5 = I5(response.request)
    fun g(): Int = response.code
    fun j(): ResponseBody? = response.body?.let(::ResponseBody)
}
