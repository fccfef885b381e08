// kotlin.text.b: kotlin.text StringsKt String.endsWith(suffix); String.c(chars) = trimEnd(chars)
package kotlin.text

fun String.b(suffix: String): Boolean = endsWith(suffix)

fun String.c(vararg chars: Char): String = trimEnd(*chars)
