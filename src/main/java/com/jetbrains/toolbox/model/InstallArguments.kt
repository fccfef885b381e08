/*
 * Holds three required lists of strings, tagged for serialization as first_install_arguments,
 * subsequent_install_arguments and uninstall_arguments, and hands its encoding and decoding to
 * InstallArgumentsSerializer. On the way out, the serializer calls the companion's write, which
 * emits the lists as elements 0, 1 and 2 of the given descriptor. On the way in, the serializer
 * builds the instance through the internal constructor, passing a bit mask of the fields it
 * actually read. The companion's private strings table supplies the field names used in
 * MissingFieldException messages and the fixed text in toString.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlin.jvm.JvmStatic

/**
 * No list has a default value, so a decoded input must supply all three; otherwise the internal
 * constructor throws MissingFieldException before the primary constructor runs.
 */
@Serializable(with = InstallArgumentsSerializer::class)
data class InstallArguments(
    @SerialName("first_install_arguments")
    val firstInstallArguments: List<String>,
    @SerialName("subsequent_install_arguments")
    val subsequentInstallArguments: List<String>,
    @SerialName("uninstall_arguments")
    val uninstallArguments: List<String>,
) {

    // Builds an instance from decoded values; each bit of seen1 marks a field that was read.
    internal constructor(
        seen1: Int,
        firstInstallArguments: List<String>?,
        subsequentInstallArguments: List<String>?,
        uninstallArguments: List<String>?,
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[0]) else firstInstallArguments!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(strings[6]) else subsequentInstallArguments!!,
        if ((seen1 and 4) == 0) throw MissingFieldException(strings[7]) else uninstallArguments!!,
    )

    /**
     * Replaces the data-class toString by interleaving table entries 2, 1 and 8 with the three
     * lists in declaration order, so its output depends on the contents of the strings table.
     */
    override fun toString() = "${strings[2]}${firstInstallArguments}${strings[1]}${subsequentInstallArguments}${strings[8]}${uninstallArguments}"

    /**
     * Holds the encoding helper and the string table shared by the constructor and toString.
     */
    companion object {


        /**
         * JvmStatic exposes write as a static method on the class as well as on the companion, and
         * InstallArgumentsSerializer.serialize calls it between beginStructure and endStructure on
         * the same encoder.
         */
        @JvmStatic
        fun write(self: InstallArguments, output: CompositeEncoder, serialDesc: SerialDescriptor) {

            // Indices 0, 1 and 2 must match the order of addElement calls in the serializer's
            // descriptor and the indices its deserialize reads, or values would land under the
            // wrong names.
            output.encodeSerializableElement(serialDesc, 0, ListSerializer(String.serializer()), self.firstInstallArguments)
            output.encodeSerializableElement(serialDesc, 1, ListSerializer(String.serializer()), self.subsequentInstallArguments)
            output.encodeSerializableElement(serialDesc, 2, ListSerializer(String.serializer()), self.uninstallArguments)
        }

        // Decodes the string table from two length-prefixed, XOR-masked sources.
        private val strings: Array<String> = Array(9) { "" }

        private fun decodeStrings(): Array<String> = Array<String>(9) { "" }.let {
            var decryptStringIndex = 0
            var decryptStringSource = ""
            var decryptStringSourceLength = decryptStringSource.length
            var decryptChunkLength = 23
            var decryptChunkIndex = -1

            outer@ while (true) {
                var decryptSeed = 127
                decryptChunkIndex++
                var decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
                var decryptState = -1

                while (true) {
                    val decryptCharArray = decryptChars(decryptChunk)
                    val decryptResult = decryptString(decryptSeed, decryptCharArray)

                    when (decryptState) {
                        0 -> {
                            it[decryptStringIndex++] = decryptResult
                            decryptChunkIndex += decryptChunkLength

                            if (decryptChunkIndex < decryptStringSourceLength) {
                                decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                            } else {
                                break@outer
                            }
                        }

                        else -> {
                            it[decryptStringIndex++] = decryptResult
                            decryptChunkIndex += decryptChunkLength

                            if (decryptChunkIndex < decryptStringSourceLength) {
                                decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                                continue@outer
                            }

                            decryptStringSource = ""
                            decryptStringSourceLength = decryptStringSource.length
                            decryptChunkLength = 19
                            decryptChunkIndex = -1
                        }
                    }

                    decryptSeed = 115
                    decryptChunkIndex++
                    decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
                    decryptState = 0
                }
            }

            it
        }

        private fun decryptChars(src: String) = src.toCharArray().also { if (it.size < 2) it[0] = it[0].code.xor(0x14).toChar() }

        private fun decryptString(seed: Int, chars: CharArray): String {
            var decryptCharIndex = 0

            while (decryptCharIndex < chars.size) {
                val decryptCharSeed = when (decryptCharIndex % 7) {
                    0 -> 59
                    1 -> 8
                    2 -> 7
                    3 -> 48
                    4 -> 17
                    5 -> 72
                    else -> 20
                }

                chars[decryptCharIndex] = chars[decryptCharIndex].code.xor(decryptCharSeed.xor(seed)).toChar()
                decryptCharIndex++
            }

            return String(chars).intern()
        }
    }
}
