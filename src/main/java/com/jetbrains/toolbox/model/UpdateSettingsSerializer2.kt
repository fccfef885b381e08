package com.jetbrains.toolbox.model

import c.b.Ft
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

object UpdateSettingsSerializer2 : GT<UpdateSettings> {
  private fun decrypt(key: Int, arrayOfChar: CharArray): String {
    val length: Int = arrayOfChar.size
    var i: Int = 0
    while (length > i) {
      val mask: Int = when (i % 7) {
        0 -> 69
        1 -> 40
        2 -> 92
        3 -> 76
        4 -> 14
        5 -> 121
        else -> 67
      }
      arrayOfChar[i] = ((key xor mask) xor arrayOfChar[i].code).toChar()
      i = ++i
    }
    return String(arrayOfChar).intern()
  }

  private fun toCharKey(string: String): CharArray {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 67).toChar()
    }
    return chars
  }

  // Builds the string table from two encoded blocks, each split into length-prefixed chunks.
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = "".length
    var chunk = '\u0018'.code
    var offset = -1
    var key = 29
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
      chunk = '\u0019'.code
      offset = -1
      key = 47
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private val strings: Array<String> = Array(6) { "" }

  override val descriptor: FL = run {
    val videoThinkSerialDesc = He(strings[3], this, 2)
    videoThinkSerialDesc.a(strings[0], true)
    videoThinkSerialDesc.a(strings[4], true)
    videoThinkSerialDesc
  }

  override fun b():Array<Ft<*>> {
    return GU.a(this)
  }

  override fun a():Array<Ft<*>> {
    return arrayOf(
        GN.b,
        GN.b
    )
  }

  override fun serialize(encoder: Gp, value: UpdateSettings) {
    val videoThinkSerialDesc: FL = descriptor
    val compositeEncoder: Gl = encoder.b(videoThinkSerialDesc)
    UpdateSettings.writeSelf(value, compositeEncoder, videoThinkSerialDesc)
    compositeEncoder.a(videoThinkSerialDesc)
  }

  override fun deserialize(decoder: Gn): UpdateSettings {
    val videoThinkSerialDesc:FL =  descriptor
    val ok: IntArray?=  SerialFlags.state()
    var seen:Int = 0

    var updateAllAutomatically:Boolean = false
    var restartDockWhenUpdated:Boolean = false
    val compositeDecoder:Gi =  decoder.e(videoThinkSerialDesc)

    decode@ do {
      if (compositeDecoder.b()) {
        updateAllAutomatically = compositeDecoder.a(videoThinkSerialDesc, 0)
        restartDockWhenUpdated = compositeDecoder.a(videoThinkSerialDesc, 1)
        seen= Integer.MAX_VALUE
        if (ok == null) {
          break@decode
        }
      }
      idx@ while (true) {
        val index: Int = compositeDecoder.b(videoThinkSerialDesc)
        when (index) {
          -1 -> break@idx
          0 -> {
            updateAllAutomatically = compositeDecoder.a(videoThinkSerialDesc, 0)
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
        restartDockWhenUpdated = compositeDecoder.a(videoThinkSerialDesc, 1)
        seen = 2 or seen
        if (ok != null) {
          break@idx
        }
      }
    } while (false)
    compositeDecoder.a(videoThinkSerialDesc)
    return UpdateSettings(seen, updateAllAutomatically, restartDockWhenUpdated, null)
  }

}
