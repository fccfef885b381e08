// c.b.d.Gt: kotlinx.serialization.internal.ArrayListSerializer (internal there), handing on to ListSerializer
package c.b.d

import c.b.Ft
import c.b.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class Gt<E>(element: KSerializer<E>) : Ft.Of<List<E>>(ListSerializer(element))
