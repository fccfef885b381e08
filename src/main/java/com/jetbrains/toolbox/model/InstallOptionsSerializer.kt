package com.jetbrains.toolbox.model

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

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object InstallOptionsSerializer : GT<InstallOptions> {
    // names are kept encrypted and decoded once when the serializer is loaded
    private val strings: Array<String> = Array(8) { "" }

    private fun decodeStrings(): Array<String> = arrayOfNulls<String>(8).let { table ->
        val next = unpack("", 7, 40, table, 0)
        unpack("", 0x19, 28, table, next)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override val descriptor: FL = He(strings[5], this, 4).apply {
        this.a(strings[7], true)
        this.a(strings[6], true)
        this.a(strings[2], true)
        this.a(strings[4], true)
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf<Ft<*>>(Gt<DirectoryEntry>(EntrySerializer), Gt<DirectoryEntry>(EntrySerializer), Hv.b, Hv.b)
    }

    override fun serialize(encoder: Gp, value: InstallOptions): Unit {
        val output = encoder.b(descriptor)
        InstallOptions.`write$Self`(`value`, output, descriptor)
        output.a(descriptor)
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun deserialize(decoder: Gn): InstallOptions {
        var seen: Int = 0
        val flags = SerialFlags.flags()
        var readElements: Boolean

        var copyDirectories: List<DirectoryEntry>? = null
        var newDirectories: List<DirectoryEntry>? = null
        var additionalVmOptions: String? = null
        var environmentVariable: String? = null

        val input = decoder.e(descriptor)

        if (input.b()) {
            copyDirectories = input.a(descriptor, 0, Gt<DirectoryEntry>(EntrySerializer))
            newDirectories = input.a(descriptor, 1, Gt<DirectoryEntry>(EntrySerializer))
            additionalVmOptions = input.i(descriptor, 2)
            environmentVariable = input.i(descriptor, 3)
            seen = Int.MAX_VALUE
            readElements = flags != null
        } else {
            readElements = true
        }

        while (readElements) {
            val index = input.b(descriptor)
            when (index) {
                -1 -> {
                    readElements = false
                }
                0, 1, 2, 3 -> {
                    // while flags are set, an element read also reads every later element and ends the loop
                    var element = index
                    if (element == 0) {
                        copyDirectories = input.a(descriptor, 0, Gt<DirectoryEntry>(EntrySerializer), copyDirectories)
                        seen = seen or 1
                        if (flags == null) {
                            continue
                        }
                        element = 1
                    }
                    if (element == 1) {
                        newDirectories = input.a(descriptor, 1, Gt<DirectoryEntry>(EntrySerializer), newDirectories)
                        seen = seen or 2
                        if (flags == null) {
                            continue
                        }
                        element = 2
                    }
                    if (element == 2) {
                        additionalVmOptions = input.i(descriptor, 2)
                        seen = seen or 4
                        if (flags == null) {
                            continue
                        }
                    }
                    environmentVariable = input.i(descriptor, 3)
                    seen = seen or 8
                    if (flags != null) {
                        readElements = false
                    }
                }
                else -> {
                    throw bn(index)
                }
            }
        }

        input.a(descriptor)

        return InstallOptions(seen, copyDirectories, newDirectories, additionalVmOptions, environmentVariable, null)
    }

    // splits a blob of length-prefixed chunks and decodes each chunk into the table
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
            table[index++] = decode(key, prepare(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) {
                return index
            }
            length = blob[offset].code
            offset++
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 38
                1 -> 12
                2 -> 92
                3 -> 28
                4 -> 15
                5 -> 124
                else -> 43
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
