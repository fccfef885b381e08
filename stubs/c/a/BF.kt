// c.a.BF: kotlinx.coroutines.Dispatchers (a = Default, c = IO)
package c.a

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object BF {
    fun a(): CoroutineDispatcher = Dispatchers.Default

    fun c(): CoroutineDispatcher = Dispatchers.IO
}
