// c.b.a: kotlinx.serialization.builtins ListSerializer, MapSerializer and String.serializer() (relocated only)
package c.b.a

import c.b.KSerializer
import kotlinx.serialization.builtins.serializer as builtinSerializer

fun <T> ListSerializer(elementSerializer: KSerializer<T>): KSerializer<List<T>> =
    kotlinx.serialization.builtins.ListSerializer(elementSerializer)

fun <K, V> MapSerializer(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<Map<K, V>> =
    kotlinx.serialization.builtins.MapSerializer(keySerializer, valueSerializer)

fun String.Companion.serializer(): KSerializer<String> = builtinSerializer()
