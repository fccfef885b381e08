// c.a.BD: kotlinx.coroutines DelayKt (a = delay)
package c.a

import kotlinx.coroutines.delay

object BD {
    suspend fun a(timeMillis: Long) = delay(timeMillis)
}
