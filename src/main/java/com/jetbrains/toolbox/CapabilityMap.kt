package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.Version
import kotlin.b.pH
import kotlin.b.pl
import kotlin.on
import kotlin.oz
import org.tinylog.b.VX

class CapabilityMap(overrideCapabilities: Map<String, Any> = pH.a()) {
  private val capabilities: Map<String, Any>

  init {
    val pairs = arrayOfNulls<on<String, Any>>(9)
    pairs[0] = oz.a(strings[4], Version(strings[13]))
    pairs[1] = oz.a(strings[11], AppSettings.getArchName())
    pairs[2] = oz.a(strings[6], AppSettings.getOsName())
    val firstKey = strings[2]
    val firstComponent = pl.a(AppSettings.getBaseDirectory().components(), 0)
    pairs[3] = oz.a(firstKey, firstComponent ?: "")
    val secondKey = strings[3]
    val secondComponent = pl.a(AppSettings.getBaseDirectory().components(), 1)
    pairs[4] = oz.a(secondKey, secondComponent ?: "")
    val thirdKey = strings[9]
    val thirdComponent = pl.a(AppSettings.getBaseDirectory().components(), 2)
    pairs[5] = oz.a(thirdKey, thirdComponent ?: "")
    pairs[6] = oz.a(strings[10], AppSettings.getBaseDirectory())
    pairs[7] = oz.a(strings[8], AppSettings.getHomeName())
    pairs[8] = oz.a(strings[0], AppSettings.getGlibcVersion())
    capabilities = pH.a(pH.a(*(pairs as Array<on<String, Any>>)), overrideCapabilities)
  }

  fun evaluateRequirements(requirements: JsonObject): List<String> {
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
      VX.j.b(StringBuilder().append(entry.key).append(strings[1]).append(entry.value).toString())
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
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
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
