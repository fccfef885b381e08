/*
 * Maps each data URL to a cache key and keeps its decoded bytes in memory under that key.
 * decodeDataUrl resolves the key, decodes the payload only once per key, and returns the key.
 * Callers then fetch the bytes with that key through getDecodedImage.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUrlCache {
    private val DATA_URL_PATTERN = Pattern.compile("");
    private val resolvedUrls: MutableMap<String, String> = ConcurrentHashMap()
    private val decodedImages: MutableMap<String, NamedBytes> = ConcurrentHashMap()

    /**
     * Entries are stored under the key from decodeDataUrl, so the argument must be that key, not
     * the raw URL.
     */
    fun getDecodedImage(dataUrl: String): NamedBytes? = decodedImages[dataUrl];

    fun decodeDataUrl(dataUrl: String): String {
        if (dataUrl.isEmpty()) {
            return "";
        }

        val cacheKey = resolveCacheKey(dataUrl)
        if (!decodedImages.containsKey(cacheKey)) {
            val m = DATA_URL_PATTERN.matcher(dataUrl)
            // A URL that does not match still gets a key back, but no bytes are stored, so a later
            // lookup returns null.
            if (m.matches()) {
                decodedImages[cacheKey] = NamedBytes(
                    Base64.getDecoder().decode(m.group(2)),
                    m.group(1)
                )
            }
        }

        return cacheKey;
    }

    private fun resolveCacheKey(iconUrl: String): String {
        return resolvedUrls.computeIfAbsent(iconUrl, DigestFunction<String, String>(iconUrl))
    }
}
