// kotlin.text.b: kotlin.text StringsKt String.endsWith(suffix)
package kotlin.text

fun String.b(suffix: String): Boolean = endsWith(suffix)
