package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ParsedSettings
import com.jetbrains.toolbox.model.RuleSet
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version
import com.jetbrains.toolbox.model.VersionRange
import com.jetbrains.toolbox.JsonParser
import com.jetbrains.toolbox.JsonUtils
import com.jetbrains.toolbox.UsageReporter
import com.jetbrains.toolbox.SessionInfo
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Matches event data against per-application whitelist rule sets.
 */
object RuleMatcher {

    private val strings: Array<String> = Array(36) { "" }

    /** Returns the session id held by [UsageReporter]. */
    val platformId: String
        get() {
            return UsageReporter.sessionId
        }

    /** Merges two [RuleSet] instances, concatenating their whitelists and combining their maps. */
    fun merge(r1: RuleSet?, r2: RuleSet?): RuleSet {
        return when {
            r1 == null && r2 == null -> RuleSet()
            r1 == null -> r2!!
            r2 == null -> r1
            else -> RuleSet(
                whitelist = r1.whitelist + r2.whitelist,
                eventSpecificAllow = JsonUtils.merge(r1.eventSpecificAllow + r2.eventSpecificAllow),
                enums = JsonUtils.merge(r1.enums + r2.enums),
                regexp = JsonUtils.merge(r1.regexp + r2.regexp)
            )
        }!!
    }

    /**
     * Checks whether the built-in Toolbox version falls within any of the
     * provided [VersionRange] entries. A `null` max means "no upper bound".
     */
    fun isVersionInRanges(ranges: List<VersionRange>): Boolean {
        val sessionInfo = SessionInfo.getSessionInfo()
        val currentVersion = Version(strings[3])

        for (version in ranges) {
            if ((currentVersion >= Version(version.min) || sessionInfo == null) &&
                (version.max == null || Version(version.max) >= currentVersion || sessionInfo == null)
            ) {
                return true
            }
            if (sessionInfo == null) break
        }

        return false
    }

    /** Deserializes a raw JSON whitelist blob into a [ParsedSettings] instance. */
    fun parseWhitelist(data: ByteArray): ParsedSettings {
        return ToolboxSettings.json.decodeFromJsonElement(
            deserializer = ParsedSettings.serializer(),
            element = JsonParser.parseString(String(data, Charsets.UTF_8))
        )
    }

    /**
     * Filters a full whitelist to only include applications matching the current
     * Toolbox version, returning a map of application key to [RuleSet].
     */
    fun getRulesById(whitelist: ParsedSettings): Map<String, RuleSet> {
        val sessionInfo = SessionInfo.getSessionInfo()
        val map = mutableMapOf<String, RuleSet>()
        for (item in whitelist.items) {
            if (isVersionInRanges(item.items) || sessionInfo == null) {
                map[item.label] = item.details ?: RuleSet()
            }
            if (sessionInfo == null) break
        }
        return map
    }

    /**
     * Substitutes the named patterns of [regexps] into [rule] and matches
     * [value] against the resulting regular expression.
     */
    fun matchesRegex(value: String, rule: String, regexps: JsonObject): Boolean {
        var variable = rule
        val sessionInfo = SessionInfo.getSessionInfo()
        for (entry in regexps.entries) {
            val regexVariable = strings[25] + entry.key + '}'
            val regexValue = JsonUtils.asString(entry.value)
            variable = variable.replace(regexVariable, regexValue)
            if (sessionInfo == null) break
        }

        return if (!variable.contains(strings[1])) {
            Regex(variable).containsMatchIn(value)
        } else {
            false
        }
    }

    /**
     * Checks whether [value] equals or matches any entry in [values].
     * Prefixed entries are expanded through [enums]; pattern entries are
     * checked with [matchesRegex].
     */
    private fun matchesAny(
        value: String,
        values: List<String>,
        enums: JsonObject,
        regexps: JsonObject
    ): Boolean {
        val sessionInfo = SessionInfo.getSessionInfo()
        for (enumEntry in values) {
            if (value == enumEntry) return true

            if (enumEntry.startsWith(strings[17])) {
                val enumKey = enumEntry.substring(6, enumEntry.length - 1)
                for (enumItem in enumKey.split("")) {
                    if (value == enumItem) return true
                    if (enumItem.contains(strings[2]) && matchesRegex(
                            value = value,
                            rule = enumItem,
                            regexps = regexps
                        )
                    ) {
                        return true
                    }
                    if (sessionInfo == null) break
                }
                // Inline lists are fully handled here
                if (sessionInfo != null) continue
            }

            if (enumEntry.contains(strings[2]) && matchesRegex(value, enumEntry, regexps)) return true

            val namedEntries: JsonArray = if (enumEntry.startsWith(strings[14])) {
                JsonUtils.asArray(enums.get(enumEntry.drop(5)))
            } else if (enumEntry.startsWith(strings[18])) {
                val tagKey = enumEntry.substring(6, enumEntry.length - 1)
                JsonUtils.asArray(enums.get(tagKey))
            } else {
                JsonUtils.jsonArrayOf()
            }

            for (e in namedEntries) {
                val tagValue = JsonUtils.asString(e)

                if (value == tagValue) return true

                if (tagValue.contains(strings[2]) && matchesRegex(value, tagValue, regexps)) {
                    return true
                }

                if (sessionInfo == null) break
            }

            if (sessionInfo == null) return false
        }

        return false
    }

    /**
     * Compares an event's context fields against a [RuleSet].
     * Returns a list of `(field, reason)` pairs describing each mismatch between
     * the event and the ruleSet (fields without rules are reported as well).
     */
    fun findViolations(
        rules: RuleSet,
        eventData: JsonObject
    ): List<Pair<String, String>> {
        val sessionInfo = SessionInfo.getSessionInfo()
        val violations = mutableListOf<Pair<String, String>>()

        val tags = eventData
        for (trend in tags.entries) {
            val allowedArray = rules.eventSpecificAllow[trend.key]

            val allowed = if (JsonUtils.isJsonArray(allowedArray)) {
                JsonUtils.asArray(allowedArray).map { JsonUtils.asString(it) }
            } else {
                emptyList()
            }

            if (allowed.isEmpty() || !matchesAny(JsonUtils.asString(trend.value), allowed, rules.enums, rules.regexp)) {
                val key = trend.key
                val reason = if (allowed.isEmpty()) {
                    strings[0]
                } else {
                    "${strings[7]}${JsonUtils.asString(trend.value)}${strings[9]}"
                }
                violations.add(Pair(key, reason))
            }
            if (sessionInfo == null) {
                return violations
            }

        }

        return violations
    }

    /**
     * Checks whether the given [id] is allowed by the whitelist of [rules].
     * Two reserved ids are always allowed, as is everything when the whitelist is empty.
     */
    fun isAllowed(rules: RuleSet, id: String): Boolean {
        return if (id == strings[8] || id == strings[27]) {
            true
        } else if (rules.whitelist.isEmpty()) {
            true
        } else {
            matchesAny(id, rules.whitelist, rules.enums, rules.regexp)
        }
    }

    /** Maps a [Duration] to a coarse label for display in the UI. */
    fun Duration.formatDuration(): String {
        return if (toMinutes() == 0L) {
            strings[28]
        } else if (toMinutes() < 10L) {
            strings[23]
        } else if (toHours() < 6L) {
            strings[29]
        } else if (toDays() == 0L) {
            strings[16]
        } else if (toDays() < 7L) {
            strings[11]
        } else {
            strings[35]
        }
    }

    /** Formats a [Double] with the object's number format. */
    fun Double.formatNumber(): String {
        return strings[24].format(this)
    }

    /** Decodes the string table from its two encoded blobs. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(36)
        val next = decodeBlob("", 21, 33, decoded, 0)
        decodeBlob("", 38, 60, decoded, next)
        return decoded as Array<String>
    }

    /** Each chunk of a blob is preceded by a character holding its length. */
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var position = -1
        while (true) {
            position++
            target[count++] = decodeChunk(key, prepareChunk(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= blob.length) return count
            chunkLength = blob[position].code
        }
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x17).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 124
                1 -> 74
                2 -> 17
                3 -> 119
                4 -> 101
                5 -> 105
                else -> 23
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
