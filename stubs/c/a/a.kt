// c.a.a: kotlinx.coroutines async (CoroutineScope.async(context, start, block))
package c.a

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

fun <T> Bv.a(context: CoroutineContext, start: CoroutineStart, block: suspend Bv.() -> T): BB<T> =
    BB(async(context, start) { block(asBv()) })
