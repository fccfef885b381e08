// c.a.a.Cy: kotlinx.coroutines.channels.Channel (a = send, d = receiveCatching().getOrNull()), wrapping the library's one
package c.a.a

import kotlinx.coroutines.channels.Channel

class Cy<E>(private val channel: Channel<E>) {
    suspend fun a(element: E) = channel.send(element)

    suspend fun d(): E? = channel.receiveCatching().getOrNull()
}
