// kotlin.text.Ax: kotlin.text.Regex (b = containsMatchIn)
package kotlin.text

typealias Ax = Regex

fun Ax.b(input: CharSequence): Boolean = containsMatchIn(input)
