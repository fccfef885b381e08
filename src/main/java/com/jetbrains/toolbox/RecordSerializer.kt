package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.G6
import c.b.d.GN
import c.b.d.GR
import c.b.d.GT
import c.b.d.GU
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

/** A task's progress record, as the notifiers name it. */
typealias ScopeEvent = ReleaseInfo

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object RecordSerializer : GT<ScopeEvent> {
    private val strings = Array(17) { "" }

    override val descriptor: FL = He(load0(13), this, 11).apply {
        a(load0(10), false)
        a(load0(4), false)
        a(load0(6), false)
        a(load0(8), false)
        a(load0(2), false)
        a(load0(0), false)
        a(load0(14), false)
        a(load0(5), false)
        a(load0(12), false)
        a(load0(9), false)
        a(load0(1), false)
    }

    override fun serialize(encoder: Gp, value: ScopeEvent) {
        val output: Gl = encoder.b(descriptor)
        ScopeEvent.`write$Self`(value, output, descriptor)
        output.a(descriptor)
    }
    override fun deserialize(decoder: Gn): ScopeEvent {
        var firstText: String? = null
        var secondText: String? = null
        var thirdText: String? = null
        var firstNumber: Long = 0L
        var secondNumber: Long = 0L
        var thirdNumber: Long = 0L
        var downloadSource: DownloadSource? = null
        var firstFlag: Boolean = false
        var secondFlag: Boolean = false
        var fourthText: String? = null
        var nestedEvents: List<*>? = null
        var presentMask: Int
        val input: Gi = decoder.e(descriptor)
        if (input.b()) {
            firstText = input.i(descriptor, 0)
            secondText = input.i(descriptor, 1)
            thirdText = input.i(descriptor, 2)
            firstNumber = input.f(descriptor, 3)
            secondNumber = input.f(descriptor, 4)
            thirdNumber = input.f(descriptor, 5)
            downloadSource = input.a(descriptor, 6, GR(load0(15), DownloadSource.values() as Array<Enum<*>>)) as DownloadSource?
            firstFlag = input.a(descriptor, 7)
            secondFlag = input.a(descriptor, 8)
            fourthText = input.i(descriptor, 9)
            nestedEvents = input.a(descriptor, 10, Gt(this)) as List<*>?
            presentMask = 2147483647
        } else {
            var done = false
            presentMask = 0
            while (!done) {
                val index: Int = input.b(descriptor)
                when (index) {
                    -1 -> done = true
                    0 -> {
                        firstText = input.i(descriptor, 0)
                        presentMask = presentMask or 1
                    }
                    1 -> {
                        secondText = input.i(descriptor, 1)
                        presentMask = presentMask or 2
                    }
                    2 -> {
                        thirdText = input.i(descriptor, 2)
                        presentMask = presentMask or 4
                    }
                    3 -> {
                        firstNumber = input.f(descriptor, 3)
                        presentMask = presentMask or 8
                    }
                    4 -> {
                        secondNumber = input.f(descriptor, 4)
                        presentMask = presentMask or 16
                    }
                    5 -> {
                        thirdNumber = input.f(descriptor, 5)
                        presentMask = presentMask or 32
                    }
                    6 -> {
                        downloadSource = input.a(descriptor, 6, GR(load0(16), DownloadSource.values() as Array<Enum<*>>), downloadSource) as DownloadSource?
                        presentMask = presentMask or 64
                    }
                    7 -> {
                        firstFlag = input.a(descriptor, 7)
                        presentMask = presentMask or 128
                    }
                    8 -> {
                        secondFlag = input.a(descriptor, 8)
                        presentMask = presentMask or 256
                    }
                    9 -> {
                        fourthText = input.i(descriptor, 9)
                        presentMask = presentMask or 512
                    }
                    10 -> {
                        nestedEvents = input.a(descriptor, 10, Gt(this), nestedEvents) as List<*>?
                        presentMask = presentMask or 1024
                    }
                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor)
        return ScopeEvent(presentMask, firstText, secondText, thirdText, firstNumber, secondNumber, thirdNumber, downloadSource, firstFlag, secondFlag, fourthText, nestedEvents, null)
    }

    override fun a(): Array<out Ft<*>> = arrayOf(Hv.b, Hv.b, Hv.b, G6.b, G6.b, G6.b, GR(load0(16), DownloadSource.values() as Array<Enum<*>>), GN.b, GN.b, Hv.b, Gt(this))
    override fun b(): Array<out Ft<*>> = GU.a(this)

    private fun toDecodeChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 34).toChar()
        }
        return charArray
    }

    private fun decodeString(i: Int, charArray: CharArray): String {
        for (i2 in charArray.indices) {
             charArray[i2] = (charArray[i2].code xor (i xor when (i2 % 7) {
                 0 -> 44
                 1 -> 112
                 2 -> 34
                 3 -> 4
                 4 -> 46
                 5 -> 88
                 else -> 34
            })).toChar()
        }
        return String(charArray).intern()
    }

    private fun load0(v1: Int): String = strings[v1]

    // Splits two length-prefixed sources into chunks and XOR-decodes each chunk into the string table.
    private fun decodeStrings(): Array<String> {
        val array: Array<String> = arrayOfNulls<String>(17).map { "" }.toTypedArray()
        var src = ""
        var byteSrc = src.length
        var counter = 0
        var sharedByte: String
        var splitLength = 9
        var i3 = -1
        while (true) {
            var gVal = 77
            i3++
            sharedByte = src.substring(i3, i3 + splitLength)
            var intVal = -1
            while (true) {
                val s = decodeString(gVal, toDecodeChars(sharedByte))
                array[counter++] = s
                i3 += splitLength
                if (intVal == 0) {
                    if (i3 >= byteSrc) return array
                    splitLength = src[i3].code
                } else {
                    if (i3 < byteSrc) {
                        splitLength = src[i3].code
                        break
                    }
                    src = ""
                    byteSrc = src.length
                    splitLength = 49
                    i3 = -1
                }
                gVal = 22
                i3++
                sharedByte = src.substring(i3, i3 + splitLength)
                intVal = 0
            }
        }
    }
}
