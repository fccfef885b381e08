// kotlin.b.o7: kotlin.collections ArraysKt (j = toList)
package kotlin.b

object o7 {
    fun <T> j(array: Array<out T>): List<T> = array.toList()
}
