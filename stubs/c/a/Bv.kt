// c.a.Bv: kotlinx.coroutines.CoroutineScope, with coroutineContext under its renamed getter i()
package c.a

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

interface Bv : CoroutineScope {
    fun i(): CoroutineContext

    override val coroutineContext: CoroutineContext get() = i()
}

// a scope handed over by the library, seen as a Bv
internal fun CoroutineScope.asBv(): Bv = this as? Bv ?: object : Bv {
    override fun i(): CoroutineContext = this@asBv.coroutineContext
}
