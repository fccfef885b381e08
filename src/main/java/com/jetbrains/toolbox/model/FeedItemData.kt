/*
 * Holds one feed entry as a serializable value with four plain fields and a nested ProductInfo,
 * and maps a FeedItem into a ProductInfo. FeedItemDataSerializer drives serialization. Writing
 * calls the companion's write, which emits the five fields as elements 0 to 4. Reading collects
 * the fields along with a bitmask of the fields it saw, and passes both to the secondary
 * constructor, which throws if any field's bit is clear. equals and hashCode use the same five
 * fields, so equal objects hash alike.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import com.jetbrains.toolbox.DataUrlCache

/**
 * The Fz annotations, imported as an alias of SerialName, give privateOpen and item the serial
 * names is_private_open_item and feed_item.
 */
@FA
data class FeedItemData(
    val label: String,
    @Fz("is_private_open_item")
    val privateOpen: Boolean,
    val url: String,
    val summary: String,
    @Fz("feed_item")
    val item: ProductInfo
) {

    /**
     * seen1 has one bit per field in declaration order: 1 label, 2 privateOpen, 4 url, 8 summary,
     * 16 item. The arguments are checked left to right, so for seen1 = 23 (bits 1, 2, 4 and 16)
     * the summary check throws MissingFieldException before the object is built.
     */
    constructor(
        seen1: Int,
        label: String?,
        privateOpen: Boolean,
        url: String?,
        summary: String?,
        item: ProductInfo?,
        serializationConstructorMarker: Ht?
    ) : this(
        seenOrThrow(seen1, 1, symbols[12], label),
        seenOrThrow(seen1, 2, symbols[2], privateOpen),
        seenOrThrow(seen1, 4, symbols[14], url),
        seenOrThrow(seen1, 8, symbols[16], summary),
        seenOrThrow(seen1, 16, symbols[3], item)
    )

    override fun toString(): String {
        // Appends separators taken from symbols, alternating with the field values in declaration
        // order; item is rendered through its own toString.
        val builder = StringBuilder()
        builder.append(symbols[1])
        builder.append(label)
        builder.append(symbols[8])
        builder.append(privateOpen)
        builder.append(symbols[15])
        builder.append(url)
        builder.append(symbols[0])
        builder.append(summary)
        builder.append(symbols[4])
        builder.append(item)
        builder.append("")
        return builder.toString()
    }

    override fun hashCode(): Int {
        // Folds the fields that equals compares, multiplying by 31 at each step. privateOpen adds
        // 1 or 0, and three more multiplications follow it, so two objects that differ only in
        // that flag hash 31^3 apart, modulo Int overflow.
        var result: Int = label.hashCode()
        result = result * 31 + (if (privateOpen) 1 else 0)
        result = result * 31 + (url.hashCode())
        result = result * 31 + (summary.hashCode())
        result = result * 31 + (item.hashCode())
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Checks identity first, then type, then compares fields in the same order hashCode folds
        // them; the first mismatch returns false.
        if (this === other) return true
        if (other !is FeedItemData) return false
        val that: FeedItemData = other
        if (label != that.label) return false
        if (privateOpen != that.privateOpen) return false
        if (url != that.url) return false
        if (summary != that.summary) return false
        if (item != that.item) return false
        return true
    }

    companion object FeedItemMapper {
        /**
         * Indexed lookup table for the toString separators and the missing-field names, so the
         * fixed indices used elsewhere depend on its order.
         */
        private val symbols: Array<String> = Array(17) { "" }

        /**
         * Fills ProductInfo's positional constructor. name goes into both the second and third
         * parameters, and the icon is the result of DataUrlCache.decodeDataUrl on iconDataUrl
         * rather than the raw string.
         */
        fun map(feedItem: FeedItem): ProductInfo {
            return ProductInfo(
                feedItem.id,
                feedItem.name,
                feedItem.name,
                DataUrlCache.decodeDataUrl(feedItem.iconDataUrl),
                feedItem.description,
                feedItem.buildInfo,
                feedItem.url
            )
        }

        /**
         * Indices 0 to 4 must match the element order of FeedItemDataSerializer's descriptor and
         * the order its deserialize reads. The caller opens and closes the structure around this
         * call.
         */
        @JvmStatic
        fun write(self: FeedItemData, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.label)
            output.encodeBooleanElement(serialDesc, 1, self.privateOpen)
            output.encodeStringElement(serialDesc, 2, self.url)
            output.encodeStringElement(serialDesc, 3, self.summary)
            output.encodeSerializableElement(serialDesc, 4, ProductInfoSerializer, self.item)
        }

        // Throws for a field whose bit is missing from the seen mask.
        @Suppress("UNCHECKED_CAST")
        private fun <T> seenOrThrow(seen1: Int, mask: Int, fieldName: String, value: T?): T {
            // A clear bit means the decoder never produced that element, and no field has a
            // default to fall back on.
            if ((seen1 and mask) == 0) {
                throw MissingFieldException(fieldName)
            }
            return value as T
        }

        // The string table is packed as chunks, each preceded by its length; a second table follows with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeSymbols(): Array<String> {
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 13
            var offset = -1
            var key = 23
            var lastBlob = false
            while (true) {
                offset++
                decoded[count++] = unscramble(key, prepareChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 10
                offset = -1
                key = 119
                lastBlob = true
            }
            return decoded as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x27 before unscramble; longer chunks pass
         * through unchanged.
         */
        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun unscramble(
            key: Int,
            input: CharArray
        ): String {
            for (index in input.indices) {
                // XORs each character with key combined with a mask that repeats every seven
                // positions; for example, index 9 gives 9 % 7 = 2, so mask 87. The result is
                // interned, so equal strings share one instance.
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 93
                    2 -> 87
                    3 -> 31
                    4 -> 103
                    5 -> 83
                    else -> 39
                }
                input[index] = (input[index].code xor (key xor mask)).toChar()
            }
            return String(input).intern()
        }
    }
}
