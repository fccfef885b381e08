/*
 * Collects a fixed set of host facts into one map and uses that map to check JSON requirement
 * objects through `QueryValidator`. The facts are the version, architecture, OS name, the first
 * three base-directory components, the base directory, the home name and the glibc version. Their
 * keys come from the companion's string table, and caller overrides are laid on top.
 * `evaluateFeedItem` sends a feed item's file-setting data through the same check, or an empty
 * object when that data is absent.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.Version
import org.tinylog.kotlin.Logger

class CapabilityMap(overrideCapabilities: Map<String, Any> = emptyMap()) {
  private val capabilities: Map<String, Any>

  init {
    // All nine slots are filled in order before the unchecked cast to a non-null array below; a
    // slot left unset would pass a null pair to `mapOf`.
    val pairs = arrayOfNulls<Pair<String, Any>>(9)
    pairs[0] = strings[4] to Version(strings[13])
    pairs[1] = strings[11] to AppSettings.getArchName()
    pairs[2] = strings[6] to AppSettings.getOsName()
    val firstKey = strings[2]
    // `getOrNull` yields null when the base directory has fewer components, which becomes an empty
    // value; with two components, the third key gets that value.
    val firstComponent = AppSettings.getBaseDirectory().components().getOrNull(0)
    pairs[3] = firstKey to (firstComponent ?: "")
    val secondKey = strings[3]
    val secondComponent = AppSettings.getBaseDirectory().components().getOrNull(1)
    pairs[4] = secondKey to (secondComponent ?: "")
    val thirdKey = strings[9]
    val thirdComponent = AppSettings.getBaseDirectory().components().getOrNull(2)
    pairs[5] = thirdKey to (thirdComponent ?: "")
    pairs[6] = strings[10] to AppSettings.getBaseDirectory()
    pairs[7] = strings[8] to AppSettings.getHomeName()
    pairs[8] = strings[0] to AppSettings.getGlibcVersion()
    // On duplicate keys the overrides win, because `+` keeps the right-hand map's values; among
    // the built-in pairs, a later pair replaces an earlier one.
    capabilities = mapOf(*(pairs as Array<Pair<String, Any>>)) + overrideCapabilities
  }

  fun evaluateRequirements(requirements: JsonObject): List<String> {
    // A new validator is built on each call, so every call checks against the same merged map.
    return QueryValidator(capabilities).validate(requirements)
  }

  fun evaluateFeedItem(feedItem: FeedItem): List<String> {
    var obj = feedItem.fileSetting.data
    if (obj == null) {
      obj = JsonUtils.emptyObject()
    }
    return evaluateRequirements(obj)
  }

  fun logCapabilities() {
    val sessionId = SessionInfo.sessionId()
    for (entry in capabilities.entries) {
      Logger.info(StringBuilder().append(entry.key).append(strings[1]).append(entry.value).toString())
      if (sessionId == null) break
    }
  }

  private companion object {
    val strings: Array<String> = Array(14) { "" }

    // Decodes the two encoded blocks of length-prefixed chunks into the string table.
    fun buildStrings(): Array<String> {
      val table = Array(14) { "" }
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 5
      var position = -1
      var key = 14
      var secondBlock = false
      while (true) {
        position++
        table[count++] = decodeString(key, xorChars(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = source[position].code
          continue
        }
        if (secondBlock) {
          return table
        }
        source = ""
        length = source.length
        chunkLength = 20
        position = -1
        key = 111
        secondBlock = true
      }
    }

    fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with a fixed constant before the general decode.
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position, so characters at index 0 and index 7
        // use the same mask.
        val mask = when (index % 7) {
          0 -> 73
          1 -> 44
          2 -> 60
          3 -> 12
          4 -> 60
          5 -> 93
          else -> 29
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
