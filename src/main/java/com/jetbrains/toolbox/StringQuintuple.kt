/*
 * Holds five read-only strings with value equality and a text form that interleaves them with
 * labels from a ten-slot table. equals and hashCode both use all five fields in order, so equal
 * instances hash alike. The table is filled once, at class initialisation, by decoding
 * length-prefixed chunks from two packed strings in sequence. toString only reads the table
 * afterwards.
 */
package com.jetbrains.toolbox

class StringQuintuple(first: String, second: String, third: String, fourth: String, fifth: String) {
    val first: String
    val second: String
    val third: String
    val fourth: String
    val fifth: String
    override fun toString(): String {
        // Labels are read out of slot order, as 5, 6, 2, 0 and 9, one before each field.
        return StringBuilder().append(labels[5]).append(first).append(labels[6]).append(second).append(labels[2])
            .append(third).append(labels[0]).append(fourth).append(labels[9]).append(fifth).append("").toString()
    }

    override fun hashCode(): Int {
        // Folds with multiplier 31, so ("a", "b", "c", "d", "e") gives 92599395.
        return (((first.hashCode() * 31 + second.hashCode()) * 31 + third.hashCode()) * 31 + fourth.hashCode()) * 31 +
                fifth.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is StringQuintuple) {
            val quintuple = other
            return first == quintuple.first && second == quintuple.second && third == quintuple.third &&
                    fourth == quintuple.fourth && fifth == quintuple.fifth
        }
        return false
    }

    companion object {
        private val labels: Array<String?>

        init {
            // Labels are packed as length-prefixed chunks in two strings, each decoded with its own key
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 17
            var index = -1
            var key = 1
            var secondPass = false
            while (true) {
                index++
                if (packed.isEmpty()) { decoded.fill(""); break }
                // Chunks from both strings go into the same array, so together they may fill at
                // most ten slots.
                decoded[count++] = packed.substring(index, index + chunkLength).toXorCharArray().xorDecode(key)
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondPass) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 14
                index = -1
                key = 16
                secondPass = true
            }
            labels = decoded
        }

        private fun String.toXorCharArray(): CharArray {
            val array: CharArray = toCharArray()
            // Single-character chunks get one extra xor before the shared positional decode.
            if (array.size < 2) {
                array[0] = (array[0].code xor 18).toChar()
            }
            return array
        }

        private fun CharArray.xorDecode(key: Int): String {
            for (i in indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 72
                    2 -> 58
                    3 -> 52
                    4 -> 17
                    5 -> 11
                    else -> 18
                }
                // The key is xored with a mask that cycles every seven positions, so each position
                // uses one of seven combined values.
                this[i] = (this[i].code xor (key xor mask)).toChar()
            }
            return String(this).intern()
        }
    }

    /**
     * Values are stored unchanged, and the non-null String parameters keep nulls out of Kotlin
     * callers.
     */
    init {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }
}
