/*
 * Holds two read-only strings that are compared by value, with a text form built from a four-slot
 * label table. Equality uses both fields and hashing mixes them, so equal pairs hash alike. The
 * companion fills the table once, at class initialisation. It decodes chunks from two packed
 * strings in turn, and each string has its own starting chunk length and key.
 */
package com.jetbrains.toolbox

class StringPair(first: String, second: String) {
    val first: String
    val second: String
    override fun toString(): String {
        return StringBuilder().append(labels[3]).append(first).append(labels[0]).append(second).append("").toString()
    }

    override fun hashCode(): Int {
        // For ("a", "b") this gives 97 * 31 + 98 = 3105.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is StringPair) {
            val pair = other
            return first == pair.first && second == pair.second
        }
        return false
    }

    companion object {
        private val labels: Array<String?>

        init {
            // Labels are packed as length-prefixed chunks in two strings, each decoded with its own key
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 15
            var index = -1
            var key = 59
            var secondPass = false
            while (true) {
                index++
                if (packed.isEmpty()) { decoded.fill(""); break }
                decoded[count++] = packed.substring(index, index + chunkLength).toXorCharArray().xorDecode(key)
                index += chunkLength
                // While characters remain, the code of the next one sets the length of the
                // following chunk. substring requires each chunk to fit inside the packed string.
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // Switching to the second string resets the index to -1, so the next increment
                // starts at 0. count keeps running, so the second string's labels follow the first
                // string's, and the flag ends the loop after this string.
                packed = ""
                packedLength = packed.length
                chunkLength = 12
                index = -1
                key = 26
                secondPass = true
            }
            labels = decoded
        }

        private fun String.toXorCharArray(): CharArray {
            val array: CharArray = toCharArray()
            if (array.size < 2) {
                array[0] = (array[0].code xor 64).toChar()
            }
            return array
        }

        private fun CharArray.xorDecode(key: Int): String {
            for (i in indices) {
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 118
                    2 -> 44
                    3 -> 98
                    4 -> 101
                    5 -> 1
                    else -> 64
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
