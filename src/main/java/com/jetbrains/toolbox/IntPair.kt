/*
 * Holds two read-only ints that are compared by value and printed with text labels. Equality and
 * hashing both use just the two fields, so equal pairs always hash alike. toString places a label
 * from the companion's table before each field. The companion builds that table once, during class
 * initialisation and before it creates ZERO, so the labels are ready before any instance is
 * formatted.
 */
package com.jetbrains.toolbox

class IntPair(first: Int, second: Int) {
    val first: Int
    val second: Int
    override fun toString(): String {
        return StringBuilder().append(labels[0]).append(first).append(labels[1]).append(second).append("").toString()
    }

    override fun hashCode(): Int {
        // Combines as first * 31 + second, so (1, 2) gives 33; large values wrap around silently.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is IntPair) {
            val pair = other
            return first == pair.first && second == pair.second
        }
        return false
    }

    companion object {
        private val labels: Array<String?>

        val ZERO: IntPair

        init {
            // Labels are packed as length-prefixed chunks in one string
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val packedLength = packed.length
            var chunkLength = 8
            var index = -1
            // The first chunk's length is fixed. After each chunk, the character at the next index
            // holds the following chunk's length as its code, and the pre-increment skips past
            // that character.
            while (true) {
                index++
                if (packed.isEmpty()) { decoded.fill(""); break }
                decoded[count++] = packed.substring(index, index + chunkLength).toXorCharArray().xorDecode(53)
                index += chunkLength
                if (index >= packedLength) {
                    break
                }

                chunkLength = packed[index].code
            }
            labels = decoded

            ZERO =
                IntPair(0, 0)
        }

        private fun String.toXorCharArray(): CharArray {
            val array: CharArray = toCharArray()
            if (array.size < 2) {
                array[0] = (array[0].code xor 54).toChar()
            }
            return array
        }

        private fun CharArray.xorDecode(key: Int): String {
            for (i in indices) {
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 116
                    2 -> 46
                    3 -> 11
                    4 -> 116
                    5 -> 34
                    else -> 54
                }
                this[i] = (this[i].code xor (key xor mask)).toChar()
            }
            return String(this).intern()
        }
    }

    init {
        this.first = first
        this.second = second
    }
}
