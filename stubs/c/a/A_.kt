// c.a.A_: kotlinx.coroutines.CancellableContinuation (a = resumeWith, g = isCancelled), wrapping the library's one
package c.a

import kotlinx.coroutines.CancellableContinuation

class A_<T>(private val cont: CancellableContinuation<T>) {
    fun a(result: Result<T>) = cont.resumeWith(result)

    fun g(): Boolean = cont.isCancelled
}
