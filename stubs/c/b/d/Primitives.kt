// c.b.d.Hv, GN, GV, G6: kotlinx.serialization.internal String/Boolean/Int/LongSerializer (internal there); .b = the served String.serializer() etc.
package c.b.d

import c.b.Ft
import kotlinx.serialization.builtins.serializer

object Hv {
    val b: Ft<String> = Ft.Of(String.serializer())
}

object GN {
    val b: Ft<Boolean> = Ft.Of(Boolean.serializer())
}

object GV {
    val b: Ft<Int> = Ft.Of(Int.serializer())
}

object G6 {
    val b: Ft<Long> = Ft.Of(Long.serializer())
}
