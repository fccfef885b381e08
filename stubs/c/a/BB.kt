// c.a.BB: kotlinx.coroutines.Deferred (c = await)
package c.a

import kotlinx.coroutines.Deferred

class BB<T>(private val deferred: Deferred<T>) {
    suspend fun c(): T = deferred.await()
}
