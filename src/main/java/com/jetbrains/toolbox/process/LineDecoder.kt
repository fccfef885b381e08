package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

/**
 * Feeds bytes into a stateful [CharsetDecoder] and hands decoded text to [lineConsumer], up to and
 * including a separator character.
 */
class LineDecoder(
    charset: Charset,
    private val chars: CharBuffer,
    private val lineConsumer: (String) -> Unit,
) {
    private val decoder: CharsetDecoder =
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("")

    /**
     * Decodes [buff]'s pending bytes into [chars] and emits the text up to the first separator to
     * [lineConsumer]. Leaves [buff] ready for more input: any bytes that did not yet form a full
     * character are retained (via [ByteBuffer.compact]) and decoded on the next call.
     */
    fun feed(buff: ByteBuffer) {
        buff.flip()
        try {
            decoder.decode(buff, chars, false)
        } finally {
            buff.compact()
        }

        chars.flip()
        try {
            val nl = chars.indexOfAny(charArrayOf())
            if (nl >= 0) {
                lineConsumer(chars.subSequence(0, nl + 1).toString())
                chars.position(nl + 1)
            }
        } finally {
            chars.compact()
        }

        // Flush pending text once either buffer has less than two thirds of its capacity free.
        if (buff.remaining() < buff.capacity() * 2 / 3 || chars.remaining() < chars.capacity() * 2 / 3) {
            flushPending()
        }
    }

    /**
     * Hands any partially-buffered text (a line with no trailing separator) to [lineConsumer]
     * and resets [chars] for further use. Nothing is emitted when the buffer is empty.
     */
    fun flushPending() {
        chars.flip()
        try {
            val pending = chars.toString()
            if (pending.isNotEmpty()) {
                lineConsumer(pending)
            }
        } finally {
            chars.compact()
        }
        chars.clear()
    }

    /**
     * Drains [buff] in a final decoder flush (handles a pending multi-byte sequence), then emits
     * any remaining buffered text as the final partial line.
     */
    fun finish(buff: ByteBuffer) {
        buff.flip()
        try {
            decoder.decode(buff, chars, true)
        } finally {
            buff.compact()
        }
        decoder.flush(chars)
        flushPending()
    }
}
