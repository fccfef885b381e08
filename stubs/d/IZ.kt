// Stand-in for the relocated OkHttp media type (okhttp3.MediaType): IZ.g = its Companion, a(string) = parse (toMediaTypeOrNull).
package d

import okhttp3.MediaType.Companion.toMediaTypeOrNull

class IZ internal constructor(internal val type: okhttp3.MediaType) {
    companion object g {
        fun a(mediaType: String): IZ? = mediaType.toMediaTypeOrNull()?.let(::IZ)
    }
}
