/*
 * Appends one newline character to the given string, ending it as a line.
 */
package com.jetbrains.toolbox

internal object LineTerminator : Function1<String, CharSequence> {
    override operator fun invoke(str: String): CharSequence = "$str\n"
}
