package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.Gt
import c.b.d.He

import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.Component
import com.jetbrains.toolbox.model.ConnectionInfo
import com.jetbrains.toolbox.model.State
import com.jetbrains.toolbox.model.ChannelSerializer
import com.jetbrains.toolbox.model.ComponentSerializer
import com.jetbrains.toolbox.model.StateSerializer
import com.jetbrains.toolbox.model.UpdateSettingsSerializer
import com.jetbrains.toolbox.model.UpdateSettings

internal object DPSerializer : GT<ProductCatalog> {

    private val strings = List(10) { "" }

    override fun a(): Array<Ft<*>> = arrayOf(
        UpdateSettingsSerializer,
        Gt(ChannelSerializer),
        Gt(ChannelSerializer),
        Gt(ChannelSerializer),
        Gt(StateSerializer),
        Gt(ComponentSerializer)

    )

    override fun serialize(encoder: Gp, obj: ProductCatalog) {
        val descriptor = descriptor
        val compositeOutput = encoder.b(descriptor)
        ProductCatalog.write(obj, compositeOutput, descriptor)
        compositeOutput.a(descriptor)
    }

    override fun deserialize(decoder: Gn): ProductCatalog {
        val marker = AppInfo.marker()
        var bitMask0 = 0
        var connectionInfo: UpdateSettings? = null
        var firstChannels: List<Channel>? = null
        var secondChannels: List<Channel>? = null
        var thirdChannels: List<Channel>? = null
        var states: List<State>? = null
        var components: List<Component>? = null
        decoder.e(descriptor).run {
            var decoded = false
            if (b()) {
                bitMask0 = Int.MAX_VALUE
                connectionInfo = a(descriptor, 0, UpdateSettingsSerializer) as UpdateSettings
                firstChannels = a(descriptor, 1, Gt(ChannelSerializer)) as List<Channel>
                secondChannels = a(descriptor, 2, Gt(ChannelSerializer)) as List<Channel>
                thirdChannels = a(descriptor, 3, Gt(ChannelSerializer)) as List<Channel>
                states = a(descriptor, 4, Gt(StateSerializer)) as List<State>
                components = a(descriptor, 5, Gt(ComponentSerializer)) as List<Component>
                decoded = marker != null
            }
            // with a null marker each element read falls through to the following ones
            if (!decoded) loop@ while (true) {
                val index = b(descriptor)
                if (index == -1) break@loop
                if (index !in 0..5) throw bn(index)
                if (index == 0) {
                    bitMask0 = bitMask0 or 1
                    connectionInfo = a(descriptor, 0, UpdateSettingsSerializer, connectionInfo) as UpdateSettings
                    if (marker != null) continue@loop
                }
                if (index <= 1) {
                    bitMask0 = bitMask0 or 2
                    firstChannels = a(descriptor, 1, Gt(ChannelSerializer), firstChannels) as List<Channel>
                    if (marker != null) continue@loop
                }
                if (index <= 2) {
                    bitMask0 = bitMask0 or 4
                    secondChannels = a(descriptor, 2, Gt(ChannelSerializer), secondChannels) as List<Channel>
                    if (marker != null) continue@loop
                }
                if (index <= 3) {
                    bitMask0 = bitMask0 or 8
                    thirdChannels = a(descriptor, 3, Gt(ChannelSerializer), thirdChannels) as List<Channel>
                    if (marker != null) continue@loop
                }
                if (index <= 4) {
                    bitMask0 = bitMask0 or 16
                    states = a(descriptor, 4, Gt(StateSerializer), states) as List<State>
                    if (marker != null) continue@loop
                }
                bitMask0 = bitMask0 or 32
                components = a(descriptor, 5, Gt(ComponentSerializer), components) as List<Component>
                if (marker == null) break@loop
            }
            a(descriptor)
        }
        return ProductCatalog(bitMask0, connectionInfo, firstChannels, secondChannels, thirdChannels, states, components, null)
    }

    override val descriptor: FL = He(strings[7], this, 6).also {
        it.a(strings[8], false)
        it.a(strings[3], false)
        it.a(strings[1], false)
        it.a(strings[4], false)
        it.a(strings[0], false)
        it.a(strings[9], false)
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    private fun decodeStrings(): List<String> {
        val result = ArrayList<String>()
        // each segment is decoded with its own key
        decodeSegment("", 6, 120, result)
        decodeSegment("", 15, 48, result)
        return result
    }

    // a segment holds length-prefixed parts; the first length is given by the caller
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var partLength = firstLength
        var index = -1
        while (true) {
            index++
            out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
            index += partLength
            if (index >= data.length) break
            partLength = data[index].code
        }
    }

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 31
                1 -> 102
                2 -> 83
                3 -> 49
                4 -> 82
                5 -> 28
                else -> 58
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
