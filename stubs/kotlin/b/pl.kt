// kotlin.b.pl: kotlin.collections CollectionsKt (a = getOrNull/plus/listOf, b = listOf, c = mutableListOf, d = listOfNotNull/first, f = reversed, h = toList, j = sorted)
package kotlin.b

object pl {
    fun <T> a(list: List<T>, index: Int): T? = list.getOrNull(index)

    fun <T> a(collection: Collection<T>, element: T): List<T> = collection + element

    fun <T> a(element: T): List<T> = listOf(element)

    fun <T> b(vararg elements: T): List<T> = listOf(*elements)

    fun <T> c(vararg elements: T): MutableList<T> = mutableListOf(*elements)

    fun <T : Any> d(vararg elements: T?): List<T> = listOfNotNull(*elements)

    fun <T> d(list: List<T>): T = list.first()

    fun <T> f(iterable: Iterable<T>): List<T> = iterable.reversed()

    fun <T> h(iterable: Iterable<T>): List<T> = iterable.toList()

    fun <T : Comparable<T>> j(iterable: Iterable<T>): List<T> = iterable.sorted()
}
