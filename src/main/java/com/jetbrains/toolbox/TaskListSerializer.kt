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
import com.jetbrains.toolbox.model.ElementSerializer

object TaskListSerializer : GT<TaskList> {
    override val descriptor: FL

    init {
        val strings = Array(5) { "" }
        val descriptor = He(strings[1], this, 1)
        descriptor.a(strings[4], false)
        this.descriptor = descriptor
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(Gt(ElementSerializer))
    }

    override fun deserialize(decoder: Gn): TaskList {
        val defaultValue = AppInfo.defaultValue()
        val desc = this.descriptor
        var seenMask = 0
        var list: List<*>? = null
        val input = decoder.e(desc)
        var finished = false
        if (input.b()) {
            list = input.a(desc, 0, Gt(ElementSerializer)) as List<*>?
            seenMask = Int.MAX_VALUE
            finished = defaultValue != null
        }
        while (!finished) {
            when (val index = input.b(desc)) {
                -1 -> break
                0 -> {
                    list = input.a(desc, 0, Gt(ElementSerializer), list) as List<*>?
                    seenMask = seenMask or 1
                    // without a default value decoding stops after this element
                    if (defaultValue == null) break
                }
                else -> throw bn(index)
            }
        }
        input.a(desc)
        return TaskList(seenMask, list, null)
    }

    override fun serialize(encoder: Gp, value: TaskList) {
        val outputElementEncoder = encoder.b(descriptor)
        val descriptor = this.descriptor
        TaskList.write(value, outputElementEncoder, descriptor)
        outputElementEncoder.a(descriptor)
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    // two blocks of chunks, each block with its own key; every chunk after the first is prefixed by its length
    private fun decodeStrings(): Array<String> {
        val strings = Array(5) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = 7
        var position = -1
        var key = 125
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
            key = 40
            lastBlock = true
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 41
                1 -> 108
                2 -> 43
                3 -> 88
                4 -> 35
                5 -> 103
                else -> 63
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return (String(chars) as java.lang.String).intern()
    }
}
