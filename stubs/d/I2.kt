// Stand-in for the relocated OkHttp client builder (okhttp3.OkHttpClient.Builder): a/b/c(Duration) = connect/read/write timeout, E = build.
package d

import java.net.Proxy
import java.time.Duration
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class I2 {
    private val builder = okhttp3.OkHttpClient.Builder()

    fun a(duration: Duration): I2 = apply { builder.connectTimeout(duration) }
    fun b(duration: Duration): I2 = apply { builder.readTimeout(duration) }
    fun c(duration: Duration): I2 = apply { builder.writeTimeout(duration) }
    fun a(retryOnConnectionFailure: Boolean): I2 = apply { builder.retryOnConnectionFailure(retryOnConnectionFailure) }
    fun a(proxy: Proxy?): I2 = apply { builder.proxy(proxy) }
    fun a(proxyAuthenticator: H7): I2 = apply { builder.proxyAuthenticator(proxyAuthenticator) }
    fun a(sslSocketFactory: SSLSocketFactory, trustManager: X509TrustManager): I2 =
        apply { builder.sslSocketFactory(sslSocketFactory, trustManager) }
    fun E(): OkHttpClient = OkHttpClient(builder.build())
}
