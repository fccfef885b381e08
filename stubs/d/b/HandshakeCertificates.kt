// Stand-in for the relocated okhttp-tls HandshakeCertificates (okhttp3.tls.HandshakeCertificates), returned by Mb.b(): a = trustManager.
package d.b

import javax.net.ssl.X509TrustManager

class HandshakeCertificates internal constructor(private val certificates: okhttp3.tls.HandshakeCertificates) {
    fun a(): X509TrustManager = certificates.trustManager
}
