/*
 * BuildVersion holds a label, a tag and an integer rank; it compares instances by rank, while
 * equality and hashing use all three fields. The companion's write sends label and tag only when
 * they are non-empty or the encoder asks for defaults, and always sends rank. The companion init
 * builds a string table and a DEFAULT instance with rank 10000, and toString reads entries of that
 * table.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@FA
class BuildVersion(private val label:String = "", val tag:String = "", @Fz("order_value") val rank:Int) {

    /**
     * A rank of zero or below counts as unranked.
     */
    fun isRanked() = rank > 0

    /**
     * The comparison is strict, so two equal ranks give false in both directions.
     */
    infix fun isLowerRankThan(q: BuildVersion) = rank < q.rank

    /**
     * This delegates to equals, so label, tag and rank must all agree.
     */
    fun matches(other: BuildVersion) = this == other

    override fun toString(): String {
        return strings[7] + label + strings[5] + tag + strings[8] + rank + ""
    }

    override fun hashCode(): Int {
        // The hash folds the same three fields that equals compares with a 31 multiplier, so equal
        // instances hash alike.
        return (label.hashCode() * 31 + tag.hashCode()) * 31 + rank.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is BuildVersion && label == other.label && tag == other.tag && rank == other.rank
    }

    companion object {
        val DEFAULT: BuildVersion
        private val strings: Array<String>

        init {
            val table = ArrayList<String>(10)
            unpack("", 11, 12, table)
            unpack("", 8, 8, table)
            strings = Array(10) { "" }

            DEFAULT = BuildVersion("", strings[3], 10000)
        }

        @JvmStatic
        fun write(self: BuildVersion, component1: CompositeEncoder, c: SerialDescriptor) {
            // Element indices 0, 1 and 2 follow the constructor order label, tag, rank.
            if (self.label != "" || component1.shouldEncodeElementDefault(c, 0)) {
                component1.encodeStringElement(c, 0, self.label)
            }

            if (self.tag != "" || component1.shouldEncodeElementDefault(c, 1)) {
                component1.encodeStringElement(c, 1, self.tag)
            }

            // Rank has no default value, so it is written every time.
            component1.encodeIntElement(c, 2, self.rank)
        }

        // Packed string: the first part has firstLength chars, each later part is preceded by a char holding its length
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                if (packed.isEmpty()) return
                out.add(decode(key, prepare(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                // The char after each part gives the next part's length as its char code.
                length = packed[index].code
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // A part of one char gets an extra xor on that char before decode runs.
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 43
                    2 -> 9
                    3 -> 127
                    4 -> 13
                    5 -> 108
                    else -> 80
                }
                // Each char is xored with the key combined with a mask picked by index mod 7, so
                // the masks repeat every seven chars.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
