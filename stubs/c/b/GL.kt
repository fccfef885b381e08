// c.b.GL: kotlinx.serialization.SealedClassSerializer, seen as an Ft (subclasses and their serializers come in star-projected arrays)
package c.b

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SealedClassSerializer

@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
fun <T : Any> GL(
    serialName: String,
    baseClass: KClass<T>,
    subclasses: Array<out KClass<*>>,
    subclassSerializers: Array<out KSerializer<*>>,
): Ft<T> = Ft.Of(
    SealedClassSerializer(
        serialName, baseClass, subclasses as Array<KClass<out T>>, subclassSerializers as Array<KSerializer<out T>>
    )
)
