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
import c.b.d.Hv

object TaskInfoSerializer : GT<TaskInfo> {
    override val descriptor: FL

    init {
        val strings = Array(7) { "" }
        val descriptor = He(strings[3], this, 3)
        descriptor.a(strings[1], false)
        descriptor.a(strings[5], false)
        descriptor.a(strings[0], false)
        this.descriptor = descriptor
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(Hv.b, Hv.b, Gt(Hv.b))
    }

    override fun deserialize(decoder: Gn): TaskInfo {
        val desc = this.descriptor
        var seenMask = 0
        var firstValue: String? = null
        val defaultValue = AppInfo.defaultValue()
        var secondValue: String? = null
        var items: List<*>? = null
        val input = decoder.e(desc)
        var finished = false
        if (input.b()) {
            firstValue = input.i(desc, 0)
            secondValue = input.i(desc, 1)
            items = input.a(desc, 2, Gt(Hv.b)) as List<*>?
            seenMask = Int.MAX_VALUE
            finished = defaultValue != null
        }
        while (!finished) {
            val index = input.b(desc)
            if (index == -1) break
            if (index !in 0..2) throw bn(index)
            // without a default value the following elements are read in order and decoding stops
            if (index == 0) {
                firstValue = input.i(desc, 0)
                seenMask = seenMask or 1
                if (defaultValue != null) continue
            }
            if (index <= 1) {
                secondValue = input.i(desc, 1)
                seenMask = seenMask or 2
                if (defaultValue != null) continue
            }
            items = input.a(desc, 2, Gt(Hv.b), items) as List<*>?
            seenMask = seenMask or 4
            if (defaultValue == null) break
        }
        input.a(desc)
        return TaskInfo(seenMask, firstValue, secondValue, items, null)
    }

    override fun serialize(encoder: Gp, value: TaskInfo) {
        val outputElementEncoder = encoder.b(descriptor)
        val descriptor = this.descriptor
        TaskInfo.write(value, outputElementEncoder, descriptor)
        outputElementEncoder.a(descriptor)
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    // two blocks of chunks, each block with its own key; every chunk after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        val strings = Array(7) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 13
        var position = -1
        var key = 19
        var lastBlock = false
        while (true) {
            position++
            strings[count++] = decode(key, chunkChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (lastBlock) {
                return strings
            }
            data = ""
            length = "".length
            chunkLength = 7
            position = -1
            key = 43
            lastBlock = true
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 125
                1 -> 31
                2 -> 62
                3 -> 63
                4 -> 77
                5 -> 75
                else -> 84
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return (String(chars) as java.lang.String).intern()
    }
}
