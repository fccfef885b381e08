/*
 * Turns a parsed JSON catalog into applications, named targets, a string map and feed items,
 * reading every key by index from the strings array so that no key text appears in the code. Each
 * public entry point hands one JsonObject to a private extension parser, and each parser drops
 * entries whose platform does not match the running OS, using JNA's Platform checks. Malformed
 * structure goes to ErrorReporter.fail, while a missing key usually gives an empty result.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.settings.ApplicationSettings
import com.sun.jna.Platform
import org.tinylog.kotlin.Logger

object CatalogParser {
    @JvmStatic
    fun parseVisibleApplications(myJson: JsonObject): List<Application> {
        val json = JsonUtils.json()
        val jsonList = myJson[strings[7]]
        if (jsonList != null) {
            val list = json.decodeFromJsonElement(ListSerializer(Application.serializer()), jsonList)
            return list.filter { jsonWithValidPlatforms(it.os) && it.isVisible }
        } else {
            return listOf()
        }
    }

    @JvmStatic
    fun readItems(myJson: JsonObject) = myJson.parseItems()
    @JvmStatic
    fun readStringMap(myJson: JsonObject) = myJson.parseStringMap()
    @JvmStatic
    fun readProducts(myJson: JsonObject, capabilities: CapabilityMap): List<FeedItem> = myJson.parseProducts(capabilities)

    // Lookup keys and messages, decoded once when the object is loaded.
    private val strings: Array<String> = Array(22) { "" }

    /**
     * Builds the 22 entries from two segments, each with its own first length and XOR key, in the
     * order they are appended.
     */
    private fun decodeStrings(): Array<String> = run {
        val decoded = ArrayList<String>(22)
        decodeSegment("", 7, 65, decoded)
        decodeSegment("", 35, 109, decoded)
        decoded.toTypedArray()
    }

    /**
     * Each known OS accepts only its own code: strings[0] on Windows, strings[12] on Linux,
     * strings[21] on Mac. Any other OS accepts everything.
     */
    private fun jsonWithValidPlatforms(os: String) = when {
        Platform.isWindows() && os != strings[0] -> false
        Platform.isLinux() && os != strings[12] -> false
        else -> !Platform.isMac() || os == strings[21]
    }

    private fun jsonWithValidPlatforms(os: OperatingSystem) = when {
        Platform.isWindows() && os != OperatingSystem.Windows -> false
        Platform.isLinux() && os != OperatingSystem.Linux -> false
        else -> !Platform.isMac() || os == OperatingSystem.MacOs
    }

    /**
     * Returns an empty list when strings[16] is absent. If it is present, it must be an array of
     * objects, and entries with a null or empty location are dropped.
     */
    private fun JsonObject.parseItems(): List<NamedTarget> {
        val list = this[strings[16]]
        if (list != null) {
            val array = list as? JsonArray ?: ErrorReporter.fail(strings[20])
            return array.mapNotNull {
                val obj = it as? JsonObject ?: ErrorReporter.fail(strings[1])
                val location = obj[strings[15]]?.let { element -> JsonUtils.stringValue(element) }
                if (!location.isNullOrEmpty()) {
                    // Settings are optional and decoded only when strings[8] is present.
                    val settings = obj[strings[8]]?.let { element ->
                        JsonUtils.json().decodeFromJsonElement(ApplicationSettings.serializer(), element)
                    }

                    NamedTarget(location, settings)
                } else {
                    null
                }
            }
        }

        return listOf()
    }

    /**
     * A missing or non-array strings[10] yields an empty map. Pairs with a blank side are dropped,
     * and for a repeated key toMap keeps the last pair.
     */
    private fun JsonObject.parseStringMap(): Map<String, String> {
        val list = this[strings[10]] as? JsonArray
        if (list != null) {
            return list.mapNotNull {
                val k = JsonUtils.find(it)?.let { element -> JsonUtils.stringValue(element) }
                val v = JsonUtils.find(it)?.let { element -> JsonUtils.stringValue(element) }

                if (k == null || v == null) return@mapNotNull null

                if (k.isNotBlank() && v.isNotBlank()) k to v else null
            }.toMap()
        } else {
            return mapOf()
        }
    }

    private fun JsonObject.parseProducts(capabilities: CapabilityMap): List<FeedItem> {
        // Without strings[5] there is nothing to read. Once it is present, the list under
        // strings[17] must be an array.
        if (!this.containsKey(strings[5])) return listOf()

        val output = mutableListOf<FeedItem>()

        val jsonList = this[strings[17]] as? JsonArray

        if (jsonList != null) {
            for (element in jsonList) {
                val obj = element as? JsonObject ?: ErrorReporter.fail(strings[6])
                // A missing platform becomes an empty string and is then judged by the platform
                // check.
                val p = obj[strings[13]]?.let { JsonUtils.find(it) }?.let { JsonUtils.stringValue(it) } ?: ""

                if (jsonWithValidPlatforms(p)) {
                    val parameters = obj[strings[2]]?.let { JsonUtils.find(it) }?.jsonObject
                        ?: JsonUtils.emptyObject()

                    // An item is kept only if every requirement in its parameters is known to
                    // capabilities. Items with unknown capabilities are skipped without logging.
                    val unknownCapabilities = capabilities.evaluateRequirements(parameters)

                    if (unknownCapabilities.isEmpty()) {
                        // This shadows the platform string p; from here on p is the decoded item.
                        val p = JsonUtils.json().decodeFromJsonElement(FeedItem.serializer(), element)
                        if (p.isValid) {
                            output.add(p)
                        } else {
                            Logger.error("${strings[3]}$p")
                        }
                    }
                }
            }
            return output
        } else {
            ErrorReporter.fail(strings[19])
        }
    }

    // Each entry is preceded by its length as a char, except the first one.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        // Starting at -1 lets the increment skip the length char before every entry except the
        // first. With firstLength 7 the first entry is data[0..7), then data[7] gives the next
        // length and that entry starts at 8.
        var index = -1
        var length = firstLength
        while (true) {
            index++
            out.add(decode(key, mask(data.substring(index, index + length))))
            index += length
            if (index >= data.length) break
            length = data[index].code
        }
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only one-char strings are masked here; longer ones pass through unchanged.
            chars[0] = (chars[0].code xor 0x23).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt cycles with period 7 and is XORed with key. For key 65 at position 8, 8 % 7
            // = 1 gives salt 20, so the char is XORed with 65 xor 20 = 85.
            val salt = when (i % 7) {
                0 -> 35
                1 -> 20
                2 -> 40
                3 -> 74
                4 -> 11
                5 -> 75
                else -> 35
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
