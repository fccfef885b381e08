// kotlin.oz: kotlin TuplesKt (a = to)
package kotlin

object oz {
    fun <A, B> a(first: A, second: B): on<A, B> = first to second
}
