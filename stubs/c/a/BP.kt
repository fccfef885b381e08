// c.a.BP: kotlinx.coroutines.GlobalScope (a = its INSTANCE)
package c.a

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext

@OptIn(DelicateCoroutinesApi::class)
object BP : Bv {
    val a: BP get() = this

    override fun i(): CoroutineContext = GlobalScope.coroutineContext
}
