/*
 * Performs HTTP GET and POST requests and resumable file downloads with OkHttp, and turns each
 * response into an ActionResult paired with the body bytes where a body is read. Every request
 * goes through buildRequest for the shared headers. Every call runs on a fresh client from
 * buildClient, which layers proxy, timeout and observer settings in that order. executeCall
 * suspends the coroutine until OkHttp's asynchronous callback delivers the response. downloadFile
 * repeatedly calls resumeDownload, appending to the target file and resuming from its current
 * length until a non-FileEntry result arrives or the attempts run out.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.ProxyMode
import com.jetbrains.toolbox.model.ProxySettings
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * HTTP requests and resumable downloads. Calls are enqueued and awaited instead of being executed synchronously.
 */
class DownloadHost(private val networkSettings: SettingsStore) {

    /**
     * Created on first use by a SYSTEM-mode proxy lookup and reused by every later client built by
     * this instance.
     */
    private val proxySearchHolder = lazy {
        ProxySearch.getDefaultProxySearch()
    }

    /**
     * Sends the query map as a form-encoded POST. Any exception while executing the call becomes a
     * FileEntry with the exception message or a fallback string, paired with an empty array.
     */
    suspend fun getBytesWithQuery(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        query: Map<String, String>,
        authorization: String?
    ): Pair<ActionResult, ByteArray> {
        // Pairs are added in the map's iteration order, so that order is the order sent in the
        // body.
        val formBody = FormBody.Builder().apply {
            query.forEach { (k, v) -> add(k, v) }
        }.build()
        val req0 = buildRequest(url, lastModified, authorization).post(formBody)
        val response = try {
            val call = buildClient().newCall(req0.build())
            executeCall(call)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[12]) to ByteArray(0)
        }
        // A response that arrives is always mapped to a result, even a non-2xx one. A body that
        // cannot be read still yields that result, but with an empty array.
        return toDownloadResult(response) to (readResponseBytes(response) ?: ByteArray(0))
    }

    /**
     * Serializes the JSON object with FileUtils and POSTs it without an authorization header.
     * Failures map as in getBytesWithQuery, with a different fallback message.
     */
    suspend fun postJsonForBytes(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        json: JsonObject
    ): Pair<ActionResult, ByteArray> {
        val mediaType = strings[21]
        // toMediaTypeOrNull returns null for an unparseable string, and the body is then built
        // without a content type.
        val req = buildRequest(url, lastModified, authorization = null)
            .post(FileUtils.serializeJson(json).toRequestBody(mediaType.toMediaTypeOrNull()))
        val response = try {
            val call = buildClient().newCall(req.build())
            executeCall(call)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[9]) to ByteArray(0)
        }
        return toDownloadResult(response) to (readResponseBytes(response) ?: ByteArray(0))
    }

    /**
     * The overload without JSON is an unauthenticated GET. The overload with JSON is a POST
     * through postJsonForBytes.
     */
    suspend fun request(url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter) =
        getBytesWithAuth(url, lastModified, maxsize, progress)

    suspend fun request(url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter, json: JsonObject) =
        postJsonForBytes(url, lastModified, maxsize, progress, json)

    /**
     * Returns null instead of throwing when the body is absent or reading it fails; callers turn
     * null into an empty array.
     */
    private fun readResponseBytes(response: Response): ByteArray? {
        return try {
            response.body?.bytes()
        } catch (e: Throwable) {
            Logger.error(e, strings[26] + response.request.url)
            null
        }
    }

    /**
     * Executes a GET and reads the whole body into memory. It checks connection failures and 403
     * responses separately before the general status mapping.
     */
    suspend fun getBytesWithAuth(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String? = null
    ): Pair<ActionResult, ByteArray> {
        val request = buildRequest(url, lastModified, authorization).get().build()
        val response = try {
            val call = buildClient().newCall(request)
            executeCall(call)
        } catch (e: ConnectException) {
            // A refused connection gets a message naming the target host instead of the raw
            // exception text.
            return FileEntry(strings[1] + request.url.host + strings[36]) to ByteArray(0)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[12]) to ByteArray(0)
        }
        // On 403 the body text is passed to progress.reportError, and the bytes are discarded.
        if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
            val errorText = response.body?.string() ?: strings[17]
            progress.reportError(errorText)
            return toDownloadResult(response) to ByteArray(0)
        }
        // use closes the stream once it is fully read; a missing body yields an empty array.
        val bytes = response.body?.byteStream()?.use { it.readBytes() }
        return toDownloadResult(response) to (bytes ?: ByteArray(0))
    }

    /**
     * Bridges OkHttp's callback API to a suspend function. CallbackContinuation resumes the
     * coroutine with the response or failure, and coroutine cancellation hands the call to
     * CancelHandler.
     */
    internal suspend fun executeCall(call: Call): Response =
        suspendCancellableCoroutine { cont ->
            call.enqueue(CallbackContinuation(cont))
            cont.invokeOnCancellation(CancelHandler(call))
        }

    /**
     * header() replaces any earlier value for a name, while addHeader() appends. Optional values
     * are added only when non-null, so a null lastModified or authorization sends no such header.
     */
    private fun buildRequest(url: String, lastModified: String?, authorization: String?): Request.Builder =
        Request.Builder().url(url).apply {
            header(strings[23], SystemInfo.versionString)
                .header(strings[40], strings[43])
                .header(strings[41], strings[30])
            if (lastModified != null) addHeader(strings[20], lastModified)
            if (authorization != null) addHeader(strings[38], authorization)
            addHeader(strings[24], strings[45])
        }

    /**
     * 2xx responses become a StatusReport built from response headers. Other codes map to
     * NotModifiedResult for 304 or to a FileEntry carrying a message.
     */
    private fun toDownloadResult(response: Response, size: Long? = null): ActionResult {
        val code = response.code
        if (code in 200..299) {
            val finalUrl = response.header(strings[10], null)
            val etag = response.header(strings[28], null)
            val sha512 = response.header(strings[18], null)
            // An explicit size wins over the header. For example, with size null and a header
            // value of "abc", toLongOrNull gives null and the reported length is 0.
            val contentLength = size
                ?: response.header(strings[8], null)?.toLongOrNull()
            return StatusReport(null, finalUrl, etag, null, sha512, contentLength ?: 0)
        }
        return when (code) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> FileEntry(strings[6])
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                // For 400 the request URL and all request headers are logged at debug level to
                // help trace the rejected request.
                Logger.debug(strings[33] + response.request.url + strings[29])
                Logger.debug(response.request.headers.toString())
                FileEntry(strings[2])
            }
            HttpURLConnection.HTTP_FORBIDDEN -> FileEntry(strings[35])
            HttpURLConnection.HTTP_NOT_FOUND -> FileEntry("${response.request.url}${strings[39]}")
            HttpURLConnection.HTTP_INTERNAL_ERROR -> FileEntry(strings[15])
            HttpURLConnection.HTTP_NOT_MODIFIED -> NotModifiedResult
            else -> FileEntry(strings[5] + response.code)
        }
    }

    /**
     * Downloads one attempt, appending to targetFile from fromByte. It returns CancelledResult or
     * a FileEntry when the transfer is stopped, otherwise the mapped response result.
     */
    internal suspend fun resumeDownload(
        request: Request.Builder,
        fromByte: Long,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter
    ): ActionResult {
        // A maxsize of -1 skips this check. For example, fromByte 500 with maxsize 400 fails here
        // without any request being sent.
        if (maxsize != -1L && fromByte > maxsize) {
            return FileEntry(strings[11] + fromByte + strings[25] + maxsize)
        }
        // When bytes already exist, a header carrying the start offset followed by '-' is added so
        // the transfer continues after the existing bytes.
        if (fromByte > 0L) {
            request.header(strings[46], strings[31] + fromByte + '-')
        }

        val call = buildClient().newCall(request.build())
        val response = executeCall(call)
        Logger.info(strings[0] + response.request.url)
        // While the body is read, a progress cancellation also cancels the OkHttp call.
        progress.onCancel { call.cancel() }.use {
            // A missing body yields the mapped status with size 0.
            val source = response.body?.source() ?: return toDownloadResult(response, 0L)
            // A non-2xx response is mapped from its status code, and the body source is closed
            // without writing anything to the file.
            if (response.code !in 200..299) return source.use { toDownloadResult(response) }
            val output = targetFile.appendingSink().buffer()
            val buffer = output.buffer
            source.use {
                output.use {
                    while (true) {
                        try {
                            // Reads at most 16,384 bytes straight into the sink's buffer. The
                            // flush that follows writes them to the file before the end-of-stream
                            // check, so every chunk reaches disk.
                            val read = source.read(buffer, 16_384L)
                            output.flush()
                            if (read < 0L) break

                            // The reporter is called with the size of this chunk, not a running
                            // total.
                            runBlocking { progress.updateProgress(read) }

                            if (progress.isCancelled()) {
                                call.cancel()
                                return CancelledResult
                            }
                            // A call cancelled from elsewhere counts as CancelledResult only if
                            // the reporter also shows cancellation. Otherwise it is a FileEntry,
                            // which downloadFile retries.
                            if (call.isCanceled()) {
                                return if (progress.isCancelled()) CancelledResult else FileEntry(strings[44])
                            }
                        } catch (e: InterruptedIOException) {
                            // An interrupted read and any other failure both cancel the call and
                            // return a FileEntry, so downloadFile will try again from the new file
                            // length.
                            call.cancel()
                            return FileEntry(strings[32])
                        } catch (e: Throwable) {
                            call.cancel()
                            return FileEntry(e.message ?: strings[12])
                        }
                    }
                }
            }
        }
        // The size passed in is the file's full length on disk, so it includes bytes written by
        // earlier attempts.
        return toDownloadResult(response, targetFile.length())
    }

    /**
     * Runs up to 20 attempts of resumeDownload with the same request builder. Each attempt resumes
     * from the file's current length, so partial data is kept between attempts.
     */
    suspend fun downloadFile(
        url: String,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String?
    ): ActionResult {
        progress.expectSize(maxsize)
        val request = buildRequest(url, lastModified = null, authorization = authorization).get()
        val maxAttempts = 20
        for (retry in 0 until maxAttempts) {
            // Re-read on every attempt because the previous attempt may have appended bytes.
            val currentLength = targetFile.length()
            when (val result = resumeDownload(request, currentLength, targetFile, maxsize, progress)) {
                is FileEntry -> {
                    // Only a FileEntry is retried. The wait grows by one second per attempt: 0 s
                    // after the first failure and 19 s after the twentieth, 190 s in total.
                    Logger.info(strings[13] + result.name + strings[27])
                    // Wait a little longer after each failed attempt
                    delay(1000L * retry)
                }
                else -> return result
            }
        }
        // Reached only when all 20 attempts returned a FileEntry.
        return FileEntry(strings[4] + url + strings[34] + maxAttempts + strings[22])
    }

    /**
     * A new client is built for every call. applyDefaults runs last, so the settings observer can
     * override the proxy and timeout values set before it.
     */
    private fun buildClient() = applyDefaults(configureTimeouts(withProxyConfig(OkHttpClient.Builder()))).build()

    /**
     * In OkHttp a zero duration disables the timeout, so a stalled transfer ends only through
     * cancellation or a connection error.
     */
    private fun configureTimeouts(builder: OkHttpClient.Builder) = builder.apply {
        readTimeout(Duration.ZERO)
        writeTimeout(Duration.ZERO)
        connectTimeout(Duration.ZERO)
        retryOnConnectionFailure(true)
    }

    private fun withProxyConfig(builder: OkHttpClient.Builder) = builder.apply {
        applyProxyConfig(this, networkSettings.getSettings().networkSettings.proxy)
    }

    /**
     * DISABLED leaves the builder untouched. SYSTEM and AUTOMATIC ask a selector for the first
     * non-DIRECT proxy for one fixed URI, and other modes use the configured host and port.
     */
    fun applyProxyConfig(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
        if (proxySettings.mode == ProxyMode.DISABLED) return builder

        if (proxySettings.mode == ProxyMode.SYSTEM || proxySettings.mode == ProxyMode.AUTOMATIC) {
            val proxySelector = if (proxySettings.mode == ProxyMode.SYSTEM) {
                getProxySearch().getProxySelector()
            } else {
                ProxyUtil.buildPacSelectorForUrl(proxySettings.pacUrl)
            }

            // If the selector returns null or only DIRECT entries, the builder is returned without
            // a proxy or proxy authenticator.
            val options = proxySelector.select(URI(strings[19])) ?: return builder
            val proxy = options.find { it.type() != Proxy.Type.DIRECT } ?: return builder
            Logger.debug(strings[48] + proxy)
            builder.proxy(proxy)
        } else {
            // toProxyType throws for any mode other than DISABLED, HTTP or SOCKS.
            builder.proxy(Proxy(toProxyType(proxySettings.mode), InetSocketAddress(proxySettings.host, proxySettings.port)))
        }

        // The authenticator is attached only after a proxy has been set on the builder.
        builder.proxyAuthenticator(AuthenticatorImpl(networkSettings))
        return builder
    }

    private fun getProxySearch() = proxySearchHolder.value

    private fun applyDefaults(builder: OkHttpClient.Builder) = builder.apply {
        networkSettings.settingsObserver.configureHttpClient(this)
    }

    private fun toProxyType(proxyMode: ProxyMode) = when(proxyMode) {
        ProxyMode.DISABLED -> Proxy.Type.DIRECT
        ProxyMode.HTTP -> Proxy.Type.HTTP
        ProxyMode.SOCKS -> Proxy.Type.SOCKS
        else -> throw IllegalStateException(strings[47])
    }

    companion object {
        // Decoded once from two encoded blocks, each entry prefixed by its length
        private val strings: Array<String> = Array(49) { "" }

        private fun decodeStrings(): Array<String> = run {
            val decoded = arrayOfNulls<String>(49)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 0x11
            var offset = -1
            var key = 29
            var secondPass = false
            while (true) {
                offset++
                decoded[count++] = decodeString(key, prepareChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (secondPass) break
                secondPass = true
                encoded = ""
                length = encoded.length
                chunkLength = 0x0b
                offset = -1
                key = 24
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every seven
         * positions. The resulting string is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 77
                    2 -> 24
                    3 -> 17
                    4 -> 15
                    5 -> 44
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
