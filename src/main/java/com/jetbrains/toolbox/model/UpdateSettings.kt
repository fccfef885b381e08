/*
 * Holds update preferences: whether to update everything automatically, whether to restart the
 * dock afterwards, and an enabled flag, with defaults false, true and true. Only the first two
 * take part in serialization. writeSelf writes at most those two and skips values equal to their
 * defaults, while the bit-mask constructor fills them from decoded input and falls back to
 * defaults for missing bits. toString and hashCode also cover just those two, and automatic is a
 * read-only view of updateAllAutomatically. The companion keeps a string table for the toString
 * labels and XOR helpers that build such a table.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
data class UpdateSettings(
  @Fz("update_all_automatically") var updateAllAutomatically: Boolean = false,
  @Fz("restart_dock_when_updated") var restartDockWhenUpdated: Boolean = true,
  var enabled: Boolean = true
) {
  val automatic: Boolean get() = updateAllAutomatically
  // Serialization constructor: each bit of seen1 marks a field that was present in the input.
  constructor(
    seen1: Int,
    updateAllAutomatically: Boolean,
    restartDockWhenUpdated: Boolean,
    serializationConstructorMarker: Ht?
  ) : this() {
    // Delegating to this() first sets all three defaults, so enabled stays true whatever was
    // decoded. The branches below then overwrite the two serialized fields.
    val ok: IntArray? = FeedItem.state()
    // Bit 0 (value 1) marks updateAllAutomatically as present. When ok is non-null the decoded
    // value is replaced by false, and a missing bit also gives false.
    if ((seen1 and 1) != 0) {
      this.updateAllAutomatically = updateAllAutomatically
      if (ok != null) {
        this.updateAllAutomatically = false
      }
    } else {
      this.updateAllAutomatically = false
    }
    // Bit 1 (value 2) marks restartDockWhenUpdated. The decoded value survives only with the bit
    // set and ok null, because the early return skips the reset below; for example, seen1 = 2 with
    // false decoded and ok null leaves it false.
    if ((seen1 and 2) != 0) {
      this.restartDockWhenUpdated = restartDockWhenUpdated
      if (ok == null) {
        return
      }
    }
    // Reached when bit 1 is absent or ok is non-null, which restores the default true.
    this.restartDockWhenUpdated = true
  }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append(encryptedStrings[4]).append(updateAllAutomatically)
    sb.append(encryptedStrings[2]).append(restartDockWhenUpdated).append("")
    return sb.toString()
  }

  override fun hashCode(): Int {
    var result = if (updateAllAutomatically) 1 else 0
    // true and true give 31*1+1 = 32, false and false give 0, and enabled is not mixed in.
    result = 31 * result + if (restartDockWhenUpdated) 1 else 0
    return result
  }

  companion object {
    @JvmStatic
    fun writeSelf(self: UpdateSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // Field 0 is written only when it differs from its default false, unless the format asks for
      // defaults, and field 1 likewise only when it is false. With all defaults and no such
      // request, the structure holds no elements.
      if (self.updateAllAutomatically || output.shouldEncodeElementDefault(serialDesc, 0))
        output.encodeBooleanElement(serialDesc, 0, self.updateAllAutomatically)
      if (!self.restartDockWhenUpdated || output.shouldEncodeElementDefault(serialDesc, 1))
        output.encodeBooleanElement(serialDesc, 1, self.restartDockWhenUpdated)
    }

    private val encryptedStrings: Array<String> = Array(5) { "" }

    // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      var data = ""
      var length = "".length
      var chunk = '\u0004'.code
      var offset = -1
      var key = 59
      var lastPart = false
      while (true) {
        offset++
        decoded[count++] = decrypt(key, toCharKey(data.substring(offset, offset + chunk)))
        offset += chunk
        if (offset < length) {
          chunk = data[offset].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        length = "".length
        chunk = '\u0006'.code
        offset = -1
        key = 19
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun decrypt(key: Int, arrayOfChar: CharArray): String {
      val length: Int = arrayOfChar.size
      var i: Int = 0
      while (length > i) {
        val mask: Int = when (i % 7) {
          0 -> 35
          1 -> 109
          2 -> 26
          3 -> 25
          4 -> 88
          5 -> 123
          else -> 91
        }
        arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
        i = ++i
      }
      return String(arrayOfChar).intern()
    }

    private fun toCharKey(string: String): CharArray {
      val chars: CharArray = string.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 91).toChar()
      }
      return chars
    }
  }
}
