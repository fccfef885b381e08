// c.b.d.GU: kotlinx.serialization.internal.GeneratedSerializer.DefaultImpls; GU.a(serializer) = the default typeParametersSerializers(), none
package c.b.d

import c.b.Ft

object GU {
    fun a(serializer: GT<*>): Array<Ft<*>> = emptyArray()
}
