// c.a.AZ: kotlinx.coroutines BuildersKt (runBlocking, launch, withContext under the renamed member a)
package c.a

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object AZ {
    // runBlocking(block = ...)
    fun <T> a(block: suspend Bv.() -> T): T = runBlocking { block(asBv()) }

    // runBlocking$default(context, block, mask, null)
    fun <T> a(context: CoroutineContext?, block: suspend Bv.() -> T, mask: Int, marker: Any?): T =
        runBlocking(if (mask and 1 != 0) EmptyCoroutineContext else context!!) { block(asBv()) }

    // launch$default(scope, context, start, block, mask, null)
    fun a(
        scope: Bv,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend Bv.() -> Unit,
        mask: Int,
        marker: Any?
    ): Job = scope.launch(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!
    ) { block(asBv()) }

    // withContext(context, block)
    suspend fun <T> a(context: CoroutineContext, block: suspend Bv.() -> T): T =
        withContext(context) { block(asBv()) }
}
