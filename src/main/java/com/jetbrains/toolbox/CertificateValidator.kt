/*
 * Decides which server certificates the HTTP client trusts. It combines the platform's trusted
 * roots with certificates from a configurable keystore and offers unknown certificates to the
 * user. reloadCertificates builds an SSL context whose PinningTrustManager refers back to this
 * validator, and configureHttpClient installs the result on an OkHttp builder. submitCertificate
 * drops rejected, expired or not-yet-valid certificates, keeps the rest under a generated alias
 * and publishes a ServerEndpoint through pendingRequests. setCertificateAccepted then settles that
 * alias: a rejection records the fingerprint in memory, and an acceptance writes the certificate
 * to a keystore file and rebuilds the context.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.KeystoreFile
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateValidator(private val settingsStore: SettingsStore) {
  /**
   * Null until a reload succeeds; a failed reload keeps the previous value because the assignment
   * is the last step of the try.
   */
  private var sslConfig: SslSettings? = null

  /**
   * Certificates submitted but not yet accepted or rejected, keyed by the alias built in
   * submitCertificate; submitting the same certificate again overwrites its entry.
   */
  private val trustedCertificates = mutableMapOf<String, X509Certificate>()

  /**
   * Fingerprints of rejected certificates, held only in memory, so submitCertificate ignores them
   * for the lifetime of this instance.
   */
  private val rejectedFingerprints = mutableSetOf<String>()

  val pendingCertificates: StateFlow<ServerEndpoint>
    get() = pendingRequests.observe()

  init {
    reloadCertificates()
    // Reloads only when the keystore setting differs between the two settings of a change, so
    // unrelated edits keep the current context.
    settingsStore.changes().subscribe { e ->
      if (e.first.scheduler.keystore != e.second.scheduler.keystore) {
        reloadCertificates()
      }
    }
  }

  private val pendingRequests = ClientRegistry<ServerEndpoint>()

  fun configureHttpClient(httpClient: OkHttpClient.Builder) {
    try {
      // Does nothing when no reload has succeeded; a builder configured earlier keeps the socket
      // factory it was given, since each reload creates new SslSettings.
      sslConfig?.let { httpClient.sslSocketFactory(it.socketFactory, it.trustStore) }
    }
    catch (e: Throwable) {
      Logger.error(e, strings[13])
    }
  }

  private fun reloadCertificates() {
    try {
      val certificates = HandshakeCertificates.Builder()

      // Platform roots come first and the custom keystore only adds to them; a keystore path that
      // is empty or does not exist leaves the platform set alone.
      certificates.addPlatformTrustedCertificates()
      val settings = settingsStore.getSettings()
      val customKeystorePathOpt = settings.scheduler.keystore?.path
      if (!customKeystorePathOpt.isNullOrEmpty()) {
        val customKeyStorePath = File(customKeystorePathOpt)
        if (customKeyStorePath.exists()) {
          Logger.warn(strings[9] + customKeyStorePath)
          // A missing password is treated as empty.
          val password = (settings.scheduler.keystore?.password ?: "").toCharArray()
          val keyStore = KeyStore.getInstance(customKeyStorePath, password)
          val lines = keyStore.aliases().iterator()

          while (lines.hasNext()) {
            val alias = lines.next()
            val cert = keyStore.getCertificate(alias)
            if (cert is X509Certificate) {
              try {
                // checkValidity throws for expired or not-yet-valid entries, which are logged and
                // skipped without stopping the loop.
                cert.checkValidity()
                Logger.warn(strings[31] + alias + strings[18] + cert.subjectDN + ")")
                certificates.addTrustedCertificate(cert)
              }
              catch (e: Throwable) {
                Logger.info(strings[32] + e.message)
              }
            }
            else {
              Logger.error(strings[27] + alias + strings[4])
            }
          }
        }
      }

      val pinningTrustManager = PinningTrustManager(certificates.build().trustManager, this)
      // No private key or chain is supplied, so no client certificate is presented.
      val keyManager = TlsUtil.newKeyManager(null, null)
      val sslContext = SSLContext.getInstance(strings[22])
      sslContext.init(arrayOf(keyManager), arrayOf(pinningTrustManager), SecureRandom())
      sslConfig = SslSettings(sslContext.socketFactory, pinningTrustManager)
    }
    catch (e: Throwable) {
      Logger.error(e, strings[19])
    }
  }

  fun setCertificateAccepted(alias: String, accept: Boolean) {
    // Removing first means each alias can be settled once; a second call logs an error and
    // returns.
    val cert = trustedCertificates.remove(alias)
    if (cert == null) {
      Logger.error(strings[2] + alias)
      return
    }

    if (!accept) {
      // Stored in the same digest-and-encode form that submitCertificate checks against.
      rejectedFingerprints.add(FileCopier.encode(FileCopier.digest(cert.encoded)))
      Logger.info(strings[29] + alias + strings[21])
      return
    }

    try {
      Logger.info(strings[37] + alias + strings[1] + cert)
      var keystorePath: File? = null
      val customKeystoreEntry = settingsStore.getSettings().scheduler.keystore
      val customKeystoreFile = customKeystoreEntry?.path ?: ""
      if (customKeystoreFile.isNotEmpty()) {
        val customKeystorePath = File(customKeystoreFile)
        if (customKeystorePath.exists()) {
          keystorePath = customKeystorePath
        }
      }

      // With no usable custom keystore, a file beside the settings file is used and its path is
      // saved to settings, keeping any existing password, so later reloads read it.
      if (keystorePath == null) {
        val keystoreStorageDir = settingsStore.getFile().parentFile
        keystorePath = FileCopier.resolve(keystoreStorageDir, strings[7])
        runBlocking {
          settingsStore.applySettings { it.scheduler.keystore = KeystoreFile(keystorePath.path, it.scheduler.keystore?.password) }
        }
      }

      val passwordKstoreEntry = settingsStore.getSettings().scheduler.keystore
      val password = (passwordKstoreEntry?.password ?: "").toCharArray()
      val keyStore: KeyStore
      // An existing file is opened with the stored password; otherwise an empty keystore is
      // created and later written to that path.
      if (keystorePath.exists()) {
        keyStore = KeyStore.getInstance(keystorePath, password)
      }
      else {
        keyStore = KeyStore.getInstance(strings[28])
        keyStore.load(null, password)
      }

      keyStore.setCertificateEntry(alias, cert)

      FileOutputStream(keystorePath).use { stream ->
        keyStore.store(stream, password)
      }

      // Rebuilds the context so the new certificate is trusted by clients configured afterwards.
      reloadCertificates()
    }
    catch (e: Throwable) {
      Logger.warn(e, strings[39] + alias)
    }
  }

  fun isAcceptedIssuer(certificate: X509Certificate): Boolean {
    // False whenever no configuration exists yet or the delegate reports no issuers; only exact
    // membership in the accepted issuers counts.
    val trustManager = sslConfig?.trustStore?.delegate
    val trustedIssuers = trustManager?.acceptedIssuers
    return trustedIssuers != null && certificate in trustedIssuers
  }

  suspend fun submitCertificate(certificate: X509Certificate) {
    val data: ByteArray = FileCopier.digest(certificate.encoded)
    if (FileCopier.encode(data) in rejectedFingerprints) {
      return
    }

    val now = Instant.now()
    // Expired and not-yet-valid certificates are logged with their validity window and never
    // offered to the user.
    if (certificate.notAfter.toInstant().isBefore(now)) {
      Logger.info(
        strings[38] +
        certificate.subjectDN.name +
        strings[5] +
        certificate.notBefore +
        strings[12] +
        certificate.notAfter
      )
      return
    }

    if (certificate.notBefore.toInstant().isAfter(now)) {
      Logger.info(
        strings[38] +
        certificate.subjectDN.name +
        strings[5] +
        certificate.notBefore +
        strings[12] +
        certificate.notAfter
      )
      return
    }

    val name = StringBuilder()
    // The alias is up to seven lowercased characters of the subject after the pattern's matches
    // are removed, then a hyphen, then the first eight encoded fingerprint characters; a stripped
    // subject of Example Corp gives "example-" followed by those eight characters.
    val subjectName = Regex(strings[3]).replace(certificate.subjectDN.name, "")

    name.append(subjectName.lowercase(Locale.getDefault()).take(7))
    name.append('-')
    name.append(FileCopier.encode(data).take(8))
    val alias = name.toString()

    trustedCertificates[alias] = certificate
    Logger.info(strings[20] + alias)

    // The fingerprint shown is each digest byte as two lowercase hex digits joined by spaces, so
    // the bytes 0x0A and 0xFF read "0a ff".
    pendingRequests.send(
      ServerEndpoint(
        alias,
        certificate.subjectDN.name,
        certificate.issuerDN.name,
        certificate.notBefore.toString(),
        certificate.notAfter.toString(),
        data.joinToString(" ") { "%02x".format(it) }
      )
    )
  }

  companion object {
    private val strings: Array<String>

    init {
      // Builds the string table from two masked blocks of length-prefixed chunks
      val decoded = arrayOfNulls<String>(45)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = '\u0015'.code
      var position = -1
      var key = 100
      var lastBlock = false
      while (true) {
        position++
        if (data.isEmpty()) { decoded.fill(""); break }
        val chunk = data.substring(position, position + chunkLength)
        // Each chunk is unmasked and decoded with the current block's key; the character right
        // after the chunk gives the next chunk's length.
        decoded[index++] = decode(key, unmask(chunk))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // After the first block ends, the second block is read once with its own starting length
        // and key, and then the loop stops.
        if (lastBlock) {
          break
        }
        data = ""
        length = data.length
        chunkLength = '\u0014'.code
        position = -1
        key = 114
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that repeats every seven
     * positions, and the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 35
          1 -> 41
          2 -> 25
          3 -> 95
          4 -> 53
          5 -> 17
          else -> 6
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
