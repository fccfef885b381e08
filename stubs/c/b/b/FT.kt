// c.b.b.FT: kotlinx.serialization.descriptors file facade; FT.a(name) = buildClassSerialDescriptor(name)
package c.b.b

import kotlinx.serialization.descriptors.buildClassSerialDescriptor

object FT {
    fun a(serialName: String): FL = buildClassSerialDescriptor(serialName)
}
