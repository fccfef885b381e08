/*
 * Formats a byte as exactly two lowercase hex digits, masking with 0xFF first so -1 gives ff and
 * 10 gives 0a.
 */
package com.jetbrains.toolbox

private object HexByteFormatter : Function1<Byte, CharSequence> {
    override operator fun invoke(byte: Byte): CharSequence = HexByteFormatter.format(byte)

    fun format(n: Byte): CharSequence {
        val hex = java.lang.Integer.toHexString(n.toInt() and 0xFF)
        return if (hex.length == 2) hex else "0$hex"
    }
}
