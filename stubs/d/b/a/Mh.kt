// Stand-in for the relocated okhttp-tls TlsUtil (okhttp3.tls.internal.TlsUtil): a = newKeyManager.
package d.b.a

import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager
import okhttp3.tls.HeldCertificate
import okhttp3.tls.internal.TlsUtil

object Mh {
    fun a(keyStoreType: String?, heldCertificate: HeldCertificate?, intermediates: Array<X509Certificate?>): X509KeyManager =
        TlsUtil.newKeyManager(keyStoreType, heldCertificate, *intermediates.requireNoNulls())
}
