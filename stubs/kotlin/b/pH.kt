// kotlin.b.pH: kotlin.collections MapsKt (a = emptyMap, mapOf, plus, toSortedMap)
package kotlin.b

import java.util.SortedMap
import kotlin.on

object pH {
    fun <K, V> a(): Map<K, V> = emptyMap()

    fun <K, V> a(vararg pairs: on<K, V>): Map<K, V> = mapOf(*pairs)

    fun <K, V> a(map: Map<out K, V>, other: Map<out K, V>): Map<K, V> = map + other

    fun <K : Comparable<K>, V> a(map: Map<out K, V>): SortedMap<K, V> = map.toSortedMap()
}
