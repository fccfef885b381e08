/*
 * Throws WrappedException in one of two shapes: with a single throwable handed to its constructor,
 * or with a list of throwables attached as suppressed exceptions. throwAggregate picks the shape
 * from how many throwables it gets. The ErrorReporter object forwards to these top-level
 * functions, and Failures is another name for it. A private routine rebuilds the seven-entry
 * message table from encoded chunks, using a key and a position mask.
 */
package com.jetbrains.toolbox

private val messages: Array<String> = Array(7) { "" }

/**
 * The second parameter goes to WrappedException's constructor as its second argument; fail sends
 * its cause through this path.
 */
fun throwWithCause(message: String, suppressed: Throwable? = null): Nothing =
    throw WrappedException(message, suppressed)

fun fail(message: String, cause: Throwable? = null): Nothing = throwWithCause(message, cause)

/**
 * The exception is built first and each throwable is added with addSuppressed before it is thrown,
 * so an empty list gives an exception with no suppressed entries.
 */
fun throwWithSuppressed(message: String, suppressed: List<Throwable> = emptyList()): Nothing =
    WrappedException(message).apply {
        for (t in suppressed) {
            addSuppressed(t)
        }
    }.let { throw it }

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun throwAggregate(suppressed: List<Throwable>): Nothing {
    // Empty list: message only. One throwable: thrown as the cause. Two or more: joined messages,
    // with every throwable suppressed.
    if (suppressed.isEmpty()) {
        throwWithSuppressed(messages[0])
    }
    if (suppressed.size == 1) {
        val single = suppressed.single()
        // A throwable with no message is described by table entry 3 followed by its class name.
        val message = single.message ?: "${messages[3]}${single.javaClass.name}"
        throwWithCause(message, single)
    }
    // Null messages are left out of the text but their throwables are still attached; for messages
    // "a", null and "b", the text joins "a" and "b" and three throwables are suppressed.
    val message = suppressed.mapNotNull { it.message }.joinToString(messages[6])
    throwWithSuppressed(message, suppressed)
}

/** This file's functions, for the callers that reach them through its name. */
object ErrorReporter {
    fun throwWithCause(message: String, cause: Throwable? = null): Nothing = com.jetbrains.toolbox.throwWithCause(message, cause)

    fun fail(message: String, cause: Throwable? = null): Nothing = throwWithCause(message, cause)

    fun throwWithSuppressed(message: String, suppressed: List<Throwable>): Nothing =
        com.jetbrains.toolbox.throwWithSuppressed(message, suppressed)

    @Suppress("DEPRECATION")
    fun throwAggregate(suppressed: List<Throwable>): Nothing = com.jetbrains.toolbox.throwAggregate(suppressed)
}

typealias Failures = ErrorReporter

// The string table is stored as two encoded blocks of length-prefixed chunks.
@Suppress("UNCHECKED_CAST")
private fun decodeMessages(): Array<String> {
    val result = arrayOfNulls<String>(7)
    // The second block starts at the index the first block returns, so together they fill the one
    // seven-slot array in order.
    val count = decodeBlock("", 31, 9, result, 0)
    decodeBlock("", 10, 98, result, count)
    return result as Array<String>
}

// Each chunk after the first is preceded by a char holding its length.
private fun decodeBlock(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    // Starting at -1 makes the first increment land on 0; after that, pos sits on a length char
    // and the increment skips it.
    var pos = -1
    while (true) {
        pos++
        out[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) {
            return index
        }
        length = blob[pos].code
    }
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // A chunk of one char gets an extra XOR with 0xe before the shared decode step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven chars, so chars 0 and 7 get the same mask; each mask is
        // combined with the key by XOR.
        val mask = when (i % 7) {
            0 -> 28
            1 -> 21
            2 -> 7
            3 -> 20
            4 -> 44
            5 -> 68
            else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}
