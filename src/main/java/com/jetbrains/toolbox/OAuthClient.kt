/*
 * Implements an OAuth authorization-code flow with a PKCE verifier. buildAuthorizeUrl stores a
 * fresh random state and verifier in this instance; handleCallback checks the callback against
 * that state, then sends the returned token and the verifier through postForm. refreshToken uses
 * the same postForm path, which calls postJsonForm for the network request and stamps an absolute
 * expiry on the decoded tokens. buildAuthorizeUrl must run before handleCallback on the same
 * instance, because state and codeVerifier live in mutable fields. Literal text is read by index
 * from the companion's string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccountTokens
import kotlinx.serialization.json.JsonObject
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

open class OAuthClient(
    private val clientId: String,
    private val redirectUri: String,
    private val audience: String,
    private val scopes: List<String>,
    internal val taskRunner: TaskRunner,
) {
    /**
     * Holds the state put into the most recent authorize URL. It is empty until generateState
     * runs.
     */
    private var state: String = ""
    /**
     * Overwritten by every createCodeChallenge call, so the verifier sent at token exchange
     * matches only the challenge from the latest call.
     */
    private var codeVerifier: String = ""

    fun createCodeChallenge(): String {
        val ranBytes = ByteArray(64)
        SecureRandom().nextBytes(ranBytes)

        // 64 random bytes become 86 URL-safe characters once padding is omitted.
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(ranBytes)
        val bytes: ByteArray = codeVerifier.toByteArray(Charsets.UTF_8)
        val messageDigest = CommonUtils.digest(bytes)

        val encodedChallenge = Base64.getUrlEncoder().encodeToString(messageDigest)

        return encodedChallenge.trimEnd(*charArrayOf())
    }

    fun getClientId(): String = clientId

    private fun generateState() {
        Logger.debug(strings[1])
        state = UUID.randomUUID().toString()
    }

    fun buildAuthorizeUrl(): String {
        // Each URL gets a new state and a new verifier, in that order.
        generateState()
        val codeChallenge = createCodeChallenge()

        return buildString {
            append(clientId)
            append(strings[50])
            append(redirectUri)
            append(strings[23])
            append(audience)
            append(strings[27])
            append(state)
            append(strings[2])
            append(scopes.joinToString(strings[48]))
            append(strings[13])
            append(codeChallenge)
            append(strings[33])
        }
    }

    suspend fun handleCallback(sessionInfo: DownloadHost, callbackUrl: String): AccountTokens {
        val queryParams = CommonUtils.parseQuery(URI(callbackUrl))
        val retrievedState = queryParams[strings[46]]

        // state is never null, so a callback with no state parameter always fails this comparison.
        if (retrievedState != state) {
            ErrorReporter.fail(strings[24] + state + strings[21] + retrievedState + '`')
        }

        // Replacing the state means a second callback carrying the same value fails the check
        // above.
        generateState()

        val code = queryParams[strings[4]]
        // Any non-empty value here is handled as an error: one specific value throws
        // ToolboxException, and any other value reports the two error fields joined together.
        if (!code.isNullOrEmpty()) {
            if (code == strings[20]) {
                throw ToolboxException(strings[47])
            }
            val errorMsg =
                queryParams[strings[49]] + strings[8] + queryParams[strings[22]]
            ErrorReporter.fail(errorMsg)
        }

        val idToken = queryParams[strings[42]]
        // A missing token parameter raises IllegalStateException before any request is sent.
        checkNotNull(idToken) { strings[18] }

        val tokenRequestForm = mapOf(
            strings[31] to strings[44],
            strings[43] to audience,
            strings[28] to redirectUri,
            strings[17] to codeVerifier,
            strings[52] to idToken,
            strings[5] to state
        )

        return postForm(sessionInfo, tokenRequestForm)
    }

    suspend fun refreshToken(sessionInfo: DownloadHost, refreshToken: String): AccountTokens {
        val tokenRequestForm: Map<String, String> = mapOf(
            strings[30] to strings[45],
            strings[39] to audience,
            strings[34] to redirectUri,
            strings[12] to refreshToken
        )

        return postForm(sessionInfo, tokenRequestForm)
    }

    internal suspend fun postForm(sessionInfo: DownloadHost, data: Map<String, String>): AccountTokens {
        // The endpoint is built by appending a fixed suffix to clientId.
        val url = clientId + strings[19]
        val jsonObject = postJsonForm(sessionInfo, url, data)
        // When the reply contains this key, it is treated as an error, and the text of another
        // field is raised instead of decoding tokens.
        val containsKey = jsonObject.containsKey(strings[36])
        if (containsKey) {
            throw IllegalStateException(
                strings[0] + JsonUtils.asText(jsonObject[strings[4]])
            )
        }

        val json = JsonUtils.json()
        val tokens = json.decodeFromJsonElement(AccountTokens.serializer(), jsonObject)

        val epochSecond = tokens.expiresIn
        val instant = Instant.now()

        // If now is 1,700,000,000 and expiresIn is 3600, expiresAt becomes 1,700,003,600. A null
        // expiresIn makes expiresAt equal to now.
        tokens.expiresAt = instant.epochSecond + (epochSecond ?: 0L)

        return tokens
    }

    /**
     * Subclasses may override this to replace the network call. The lease is hidden from the task
     * list.
     */
    protected open suspend fun postJsonForm(
        sessionInfo: DownloadHost,
        url: String,
        data: Map<String, String>,
    ): JsonObject {
        // The lease is held only while the request runs and is always given back.
        val lease = taskRunner.startTask(strings[9], TaskVisibility.HIDDEN)
        val response = try {
            try {
                // Any failure is logged as a warning and passed to ErrorReporter with the same
                // message.
                sessionInfo.getBytesWithQuery(url, null, -1L, lease, data, null)
            } catch (e: Throwable) {
                val message = strings[51] + e.message
                Logger.warn(message)
                ErrorReporter.fail(message)
            }
        } finally {
            lease.release()
        }

        val status = response.first
        val responseBytes = response.second

        // A FileEntry status counts as a failed request. Its name is put into the exception.
        if (status is FileEntry) {
            throw IllegalStateException(strings[14] + status.name)
        }

        return try {
            CommonUtils.parseJson(responseBytes, strings[25])
        } catch (e: Throwable) {
            ErrorReporter.fail(strings[6] + strings[32] + e.message, e)
        }
    }

    companion object {

        /**
         * Holds 53 entries, all empty as initialised here.
         */
        private val strings: Array<String> = Array(53) { "" }

        // Each blob is a run of segments: the first segment has a fixed length,
        // every later one is preceded by a char holding its length.
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(53)
            var count = 0
            val blobs = listOf(
                Triple("", 32, 57),
                Triple("", 33, 79)
            )

            // Example walk: the first segment covers chars 0 to 31. If the blob goes on, the char
            // at 32 gives the next length. A code of 10 takes chars 33 to 42, and so on until the
            // blob ends. All blobs share one running count.
            for ((blob, firstLength, key) in blobs) {
                var length = firstLength
                var pos = 0
                while (true) {
                    result[count++] = decryptString(key, decodeChars(blob.substring(pos, pos + length)))
                    pos += length
                    if (pos >= blob.length) break
                    length = blob[pos].code
                    pos++
                }
            }

            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChars(encTokenString: String): CharArray {
            val charArray = encTokenString.toCharArray()

            // Only inputs shorter than two chars have their first char XORed with 0x3f.
            if (charArray.size < 2) {
                charArray[0] = charArray[0].code.xor(0x3f).toChar()
            }

            return charArray
        }

        private fun decryptString(key: Int, value: CharArray): String {
            for (index in value.indices) {
                // The mask cycles with period 7. With key 57, index 8 uses mask 37, so the char is
                // XORed with 28. Applying the same XOR twice restores the input.
                val mask = when (index % 7) {
                    0 -> 43
                    1 -> 37
                    2 -> 76
                    3 -> 78
                    4 -> 52
                    5 -> 87
                    else -> 63
                }
                value[index] = (value[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(value).intern()
        }
    }
}
