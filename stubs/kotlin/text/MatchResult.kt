// kotlin.text MatchResult.b(): MatchResult.value (the matched text) under its relocated name
package kotlin.text

fun MatchResult.b(): String = value
