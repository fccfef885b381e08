package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.ProxyMode
import com.jetbrains.toolbox.model.ProxySettings
import d.I2
import d.I6
import d.I7
import d.IL
import d.IZ
import d.Ih
import d.Ja
import e.No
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
import org.tinylog.b.VX

/**
 * HTTP requests and resumable downloads. Calls are enqueued and awaited instead of being executed synchronously.
 */
class DownloadHost(private val networkSettings: SettingsStore) {

    private val proxySearchHolder = lazy {
        ProxySearch.getDefaultProxySearch()
    }

    suspend fun getBytesWithQuery(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        query: Map<String, String>,
        authorization: String?
    ): Pair<ActionResult, ByteArray> {
        val formBody = IL().apply {
            query.forEach { (k, v) -> a(k, v) }
        }.a()
        val req0 = buildRequest(url, lastModified, authorization).a(formBody)
        val response = try {
            val call = buildClient().a(req0.b())
            executeCall(call)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[12]) to ByteArray(0)
        }
        return toDownloadResult(response) to (readResponseBytes(response) ?: ByteArray(0))
    }

    suspend fun postJsonForBytes(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        json: JsonObject
    ): Pair<ActionResult, ByteArray> {
        val mediaType = strings[21]
        val req = buildRequest(url, lastModified, authorization = null)
            .a(I7.a.a(IZ.g.a(mediaType), FileUtils.serializeJson(json)))
        val response = try {
            val call = buildClient().a(req.b())
            executeCall(call)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[9]) to ByteArray(0)
        }
        return toDownloadResult(response) to (readResponseBytes(response) ?: ByteArray(0))
    }

    suspend fun request(url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter) =
        getBytesWithAuth(url, lastModified, maxsize, progress)

    suspend fun request(url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter, json: JsonObject) =
        postJsonForBytes(url, lastModified, maxsize, progress, json)

    private fun readResponseBytes(response: Ja): ByteArray? {
        return try {
            response.j()?.e()
        } catch (e: Throwable) {
            VX.j.d(e, strings[26] + response.d().d())
            null
        }
    }

    suspend fun getBytesWithAuth(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String? = null
    ): Pair<ActionResult, ByteArray> {
        val request = buildRequest(url, lastModified, authorization).a().b()
        val response = try {
            val call = buildClient().a(request)
            executeCall(call)
        } catch (e: ConnectException) {
            return FileEntry(strings[1] + request.d().n() + strings[36]) to ByteArray(0)
        } catch (e: Throwable) {
            return FileEntry(e.message ?: strings[12]) to ByteArray(0)
        }
        if (response.g() == HttpURLConnection.HTTP_FORBIDDEN) {
            val errorText = response.j()?.f() ?: strings[17]
            progress.reportError(errorText)
            return toDownloadResult(response) to ByteArray(0)
        }
        val bytes = response.j()?.c()?.use { it.readBytes() }
        return toDownloadResult(response) to (bytes ?: ByteArray(0))
    }

    internal suspend fun executeCall(call: Ih): Ja =
        suspendCancellableCoroutine { cont ->
            call.a(CallbackContinuation(cont))
            cont.invokeOnCancellation(CancelHandler(call))
        }

    private fun buildRequest(url: String, lastModified: String?, authorization: String?): I6 =
        I6().a(url).apply {
            a(strings[23], SystemInfo.versionString)
                .a(strings[40], strings[43])
                .a(strings[41], strings[30])
            if (lastModified != null) b(strings[20], lastModified)
            if (authorization != null) b(strings[38], authorization)
            b(strings[24], strings[45])
        }

    private fun toDownloadResult(response: Ja, size: Long? = null): ActionResult {
        val code = response.g()
        if (code in 200..299) {
            val finalUrl = response.a(strings[10], null)
            val etag = response.a(strings[28], null)
            val sha512 = response.a(strings[18], null)
            val contentLength = size
                ?: response.a(strings[8], null)?.toLongOrNull()
            return StatusReport(null, finalUrl, etag, null, sha512, contentLength ?: 0)
        }
        return when (code) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> FileEntry(strings[6])
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                VX.j.a(strings[33] + response.d().d() + strings[29])
                VX.j.a(response.d().f().toString())
                FileEntry(strings[2])
            }
            HttpURLConnection.HTTP_FORBIDDEN -> FileEntry(strings[35])
            HttpURLConnection.HTTP_NOT_FOUND -> FileEntry("${response.d().d()}${strings[39]}")
            HttpURLConnection.HTTP_INTERNAL_ERROR -> FileEntry(strings[15])
            HttpURLConnection.HTTP_NOT_MODIFIED -> NotModifiedResult
            else -> FileEntry(strings[5] + response.g())
        }
    }

    internal suspend fun resumeDownload(
        request: I6,
        fromByte: Long,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter
    ): ActionResult {
        if (maxsize != -1L && fromByte > maxsize) {
            return FileEntry(strings[11] + fromByte + strings[25] + maxsize)
        }
        if (fromByte > 0L) {
            request.a(strings[46], strings[31] + fromByte + '-')
        }

        val call = buildClient().a(request.b())
        val response = executeCall(call)
        VX.j.b(strings[0] + response.d().d())
        progress.onCancel { call.a() }.use {
            val source = response.j()?.d() ?: return toDownloadResult(response, 0L)
            if (response.g() !in 200..299) return source.use { toDownloadResult(response) }
            val output = No.a(No.a(targetFile))
            val buffer = output.a()
            source.use {
                output.use {
                    while (true) {
                        try {
                            val read = source.b(buffer, 16_384L)
                            output.flush()
                            if (read < 0L) break

                            runBlocking { progress.updateProgress(read) }

                            if (progress.isCancelled()) {
                                call.a()
                                return CancelledResult
                            }
                            if (call.b()) {
                                return if (progress.isCancelled()) CancelledResult else FileEntry(strings[44])
                            }
                        } catch (e: InterruptedIOException) {
                            call.a()
                            return FileEntry(strings[32])
                        } catch (e: Throwable) {
                            call.a()
                            return FileEntry(e.message ?: strings[12])
                        }
                    }
                }
            }
        }
        return toDownloadResult(response, targetFile.length())
    }

    suspend fun downloadFile(
        url: String,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String?
    ): ActionResult {
        progress.expectSize(maxsize)
        val request = buildRequest(url, lastModified = null, authorization = authorization).a()
        val maxAttempts = 20
        for (retry in 0 until maxAttempts) {
            val currentLength = targetFile.length()
            when (val result = resumeDownload(request, currentLength, targetFile, maxsize, progress)) {
                is FileEntry -> {
                    VX.j.b(strings[13] + result.name + strings[27])
                    // Wait a little longer after each failed attempt
                    delay(1000L * retry)
                }
                else -> return result
            }
        }
        return FileEntry(strings[4] + url + strings[34] + maxAttempts + strings[22])
    }

    private fun buildClient() = applyDefaults(configureTimeouts(withProxyConfig(I2()))).E()

    private fun configureTimeouts(builder: I2) = builder.apply {
        b(Duration.ZERO)
        c(Duration.ZERO)
        a(Duration.ZERO)
        a(true)
    }

    private fun withProxyConfig(builder: I2) = builder.apply {
        applyProxyConfig(this, networkSettings.getSettings().networkSettings.proxy)
    }

    fun applyProxyConfig(builder: I2, proxySettings: ProxySettings): I2 {
        if (proxySettings.mode == ProxyMode.DISABLED) return builder

        if (proxySettings.mode == ProxyMode.SYSTEM || proxySettings.mode == ProxyMode.AUTOMATIC) {
            val proxySelector = if (proxySettings.mode == ProxyMode.SYSTEM) {
                getProxySearch().getProxySelector()
            } else {
                ProxyUtil.buildPacSelectorForUrl(proxySettings.pacUrl)
            }

            val options = proxySelector.select(URI(strings[19])) ?: return builder
            val proxy = options.find { it.type() != Proxy.Type.DIRECT } ?: return builder
            VX.j.a(strings[48] + proxy)
            builder.a(proxy)
        } else {
            builder.a(Proxy(toProxyType(proxySettings.mode), InetSocketAddress(proxySettings.host, proxySettings.port)))
        }

        builder.a(AuthenticatorImpl(networkSettings))
        return builder
    }

    private fun getProxySearch() = proxySearchHolder.value

    private fun applyDefaults(builder: I2) = builder.apply {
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
