// c.b.d.GT: kotlinx.serialization.internal.GeneratedSerializer, an Ft; a() = childSerializers() (either may be written), b() = typeParametersSerializers()
package c.b.d

import c.b.Ft

interface GT<T> : Ft<T> {
    fun a(): Array<out Ft<*>> = childSerializers()

    fun b(): Array<out Ft<*>> = GU.a(this)

    fun childSerializers(): Array<out Ft<*>> = a()
}
