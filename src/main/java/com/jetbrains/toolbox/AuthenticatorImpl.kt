/*
 * Authenticates OkHttp requests against a proxy using the login and keychain value from a
 * `SettingsStore`. When a response carries a challenge whose scheme matches `strings[0]`, it
 * resends the request with a credential header. For any other challenge, it sends an error message
 * naming the proxy's host and port through the store and returns null. The companion holds the
 * string table that both paths index into, and the helper that fills a table from packed,
 * XOR-masked text.
 */
package com.jetbrains.toolbox

import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AuthenticatorImpl(private val settings: SettingsStore) : Authenticator {

  /**
   * A returned request is retried by OkHttp, while null makes the failed response the final
   * result.
   */
  override fun authenticate(route: Route?, response: Response): Request? {
    if (response.challenges().any { it.scheme.equals(strings[0], ignoreCase = true) }) {
      return withProxyCredentials(response.request)
    }

    // The route, its proxy or a non-socket address all lead to null, so host and port may print as
    // "null".
    val proxyAddress: InetSocketAddress? = (route?.proxy?.address() as? InetSocketAddress)
    val host = proxyAddress?.hostName
    val port = proxyAddress?.port
    // runBlocking lets this non-suspending callback wait for the message to be sent, blocking the
    // OkHttp thread meanwhile.
    runBlocking { settings.notifyAboutError("Authentication for HTTP protocol is not supported. " +
      "Please authenticate against '$host:$port'" + "" + "") }

    return null
  }

  private fun withProxyCredentials(request: Request): Request {
    val name = settings.getSettings().networkSettings.proxy.auth.login
    // With no login configured the request goes back unchanged, carrying no credential header.
    if (name.isEmpty()) return request

    // Credentials.basic yields "Basic " followed by the Base64 of "login:password".
    val password = Credentials.basic(name, settings.getKeychainValue())

    return request.newBuilder().header(strings[2], password).build()
  }

  companion object {
    private val strings: Array<String> = Array(4) { "" }

    // The string table is stored as blocks of length-prefixed, XOR-masked pieces.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(4)
      var index = 0
      for ((packed, firstLength, key) in listOf(Triple("", 17, 102), Triple("", 19, 23))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded[index++] = key decodeString packed.substring(start, start + length).toCharBuffer()
          start += length
          if (start >= packed.length) break
          // After the first piece, the character at `start` holds the next piece's length, and
          // start++ steps past that prefix.
          length = packed[start].code
          start++
        }
      }
      return decoded as Array<String>
    }

    private fun String.toCharBuffer(): CharArray = toCharArray().apply {
      if (size < 2) this[0] = (this[0].code xor 0x4E).toChar()
    }

    private infix fun Int.decodeString(cs: CharArray): String {
      for (i in cs.indices) {
        val mask = when (i % 7) {
          0 -> 49
          1 -> 28
          2 -> 113
          3 -> 7
          4 -> 114
          5 -> 23
          else -> 78
        }
        // The combined mask is key xor mask; for key 102 at position 0 that is 102 xor 49 = 87.
        cs[i] = (cs[i].code xor (this xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}

/** Shows [message] to the user on the settings' error messages. */
fun SettingsStore.notifyAboutError(message: String) = getStringFlowFMutable().send(message)
