// Stand-in for the relocated okhttp-tls builder (okhttp3.tls.HandshakeCertificates.Builder): a() = addPlatformTrustedCertificates, a(cert) = addTrustedCertificate, b = build.
package d.b

import java.security.cert.X509Certificate

class Mb {
    private val builder = okhttp3.tls.HandshakeCertificates.Builder()

    fun a(): Mb = apply { builder.addPlatformTrustedCertificates() }
    fun a(certificate: X509Certificate): Mb = apply { builder.addTrustedCertificate(certificate) }
    fun b(): HandshakeCertificates = HandshakeCertificates(builder.build())
}
