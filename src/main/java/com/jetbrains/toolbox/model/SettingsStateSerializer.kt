package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He

object SettingsStateSerializer : GT<SettingsState> {
  private fun decrypt(key: Int, arrayOfChar: CharArray): String {
    val length: Int = arrayOfChar.size
    var i: Int = 0
    while (length > i) {
      val mask: Int = when (i % 7) {
        0 -> 81
        1 -> 29
        2 -> 78
        3 -> 115
        4 -> 25
        5 -> 117
        else -> 9
      }
      arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
      i = ++i
    }
    return String(arrayOfChar).intern()
  }

  private fun toCharKey(string: String): CharArray {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 9).toChar()
    }
    return chars
  }

  // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = "".length
    var chunk = '\u0007'.code
    var offset = -1
    var key = 70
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
      chunk = '\u001a'.code
      offset = -1
      key = 79
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private val strings: Array<String> = Array(6) { "" }

  override val descriptor: FL = run {
    val videoThinkSerialDesc = He(strings[4], this, 2)
    videoThinkSerialDesc.a(strings[5], false)
    videoThinkSerialDesc.a(strings[2], false)
    videoThinkSerialDesc
  }

  override fun b():Array<Ft<*>> {
    return GU.a(this)
  }

  override fun a():Array<Ft<*>> {
    return arrayOf(
        GN.b,
        FH.a(ExtraDataSerializer)
    )
  }

  override fun serialize(encoder: Gp, value: SettingsState) {
    val videoThinkSerialDesc: FL = descriptor
    val compositeEncoder: Gl = encoder.b(videoThinkSerialDesc)
    SettingsState.writeSelf(value, compositeEncoder, videoThinkSerialDesc)
    compositeEncoder.a(videoThinkSerialDesc)
  }

  override fun deserialize(decoder: Gn): SettingsState {
    val videoThinkSerialDesc: FL = descriptor
    val ok: IntArray? = SerialFlags.state()
    var seen: Int = 0

    var enabled: Boolean = false
    var info: ApplicationInfo? = null
    val compositeDecoder: Gi = decoder.e(videoThinkSerialDesc)

    decode@ do {
      if (compositeDecoder.b()) {
        enabled = compositeDecoder.a(videoThinkSerialDesc, 0)
        info = compositeDecoder.b(
            videoThinkSerialDesc,
            1,
            ExtraDataSerializer
        ) as ApplicationInfo?
        seen = Integer.MAX_VALUE
        if (ok == null) {
          break@decode
        }
      }
      idx@ while (true) {
        val index: Int = compositeDecoder.b(videoThinkSerialDesc)
        when (index) {
          -1 -> break@idx
          0 -> {
            enabled = compositeDecoder.a(videoThinkSerialDesc, 0)
            seen = 1 or seen
            if (ok == null) {
              continue@idx
            }
          }
          1 -> {
            // field 1 is read below
          }
          else -> throw bn(index)
        }
        info = compositeDecoder.b(
            videoThinkSerialDesc,
            1,
            ExtraDataSerializer,
            info
        ) as ApplicationInfo?
        seen = 2 or seen
        if (ok != null) {
          break@idx
        }
      }
    } while (false)
    compositeDecoder.a(videoThinkSerialDesc)
    return SettingsState(seen, enabled, info, null)
  }

}
