package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUrlCache {
    private val DATA_URL_PATTERN = Pattern.compile(__("ğ­“Ã­xÂ¼0\u0005\u001B*c\u001E$bÂ¾~Â—0]_â¬€Ã“Ë°dÅŸ3\u001C6Nlc´lTï½•Ä´Ã¯\u00025z_ÃšWM\u0003\\|ÃŸ`Â‹Ã´`]è“–]Ã¦XuÃ±Ã¥7Â„Ã©\u0018ÅO=>:ï»96êšÂ×»F6ÃŸ%GÂ!cÚ­d l0\u001A!tl\u0007ÃÆ‚4GÃ”Æ¥Â°Ã˜Ï¿`#å¥‰Ã…\u0004=*Ã–Ò•\u001CJ%-olEf\u000E6Ã¬Â•k\u001B$Ã„3Ã¹A&97;rwhÃÆ­-Ã}\u0017 G"));
    private val resolvedUrls: MutableMap<String, String> = ConcurrentHashMap()
    private val decodedImages: MutableMap<String, NamedBytes> = ConcurrentHashMap()

    fun getDecodedImage(dataUrl: String): NamedBytes? = decodedImages[dataUrl];

    fun decodeDataUrl(dataUrl: String): String {
        if (dataUrl.isEmpty()) {
            return "";
        }

        val cacheKey = resolveCacheKey(dataUrl)
        if (!decodedImages.containsKey(cacheKey)) {
            val m = DATA_URL_PATTERN.matcher(dataUrl)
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
        return resolvedUrls.computeIfAbsent(iconUrl, DigestFunction(iconUrl))
    }
}
