/*
 * Copies bytes or UTF-8 text into newly allocated native memory that ends in a zero byte, so
 * native code can read it as a C string; callers close the returned buffer when done.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.BaseRequest
import com.sun.jna.Memory

var requestMarkers: Array<BaseRequest?>? = null

/**
 * The buffer is one byte longer than the data: a 3-byte array takes 4 bytes, with indices 0 to 2
 * holding the data and index 3 holding 0. requestMarkers is read once into a local before
 * allocation.
 */
fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val markers = requestMarkers
    return CloseableMemory(data.size + 1L).apply {
        write(0, data, 0, data.size)
        setByte(data.size.toLong(), 0)
        if (markers != null) {
            BaseRequest.setMarkers(IntArray(2))
        }
    }
}

/**
 * The length follows the UTF-8 byte count, not the character count: two characters that each
 * encode as two bytes take a 5-byte buffer.
 */
fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray(Charsets.UTF_8))

/** Native memory that is freed when closed, for use with `use { }`. */
class CloseableMemory(size: Long) : Memory(size)
