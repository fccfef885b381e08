// c.b.a.FH: kotlinx.serialization.builtins file facade; FH.a(serializer) = serializer.nullable
package c.b.a

import c.b.Ft
import c.b.KSerializer
import kotlinx.serialization.builtins.nullable

object FH {
    fun <T : Any> a(serializer: KSerializer<T>): Ft<T?> = Ft.Of(serializer.nullable)
}
