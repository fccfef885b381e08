// c.a.a.CB: kotlinx.coroutines.channels ChannelKt (a = Channel(capacity))
package c.a.a

import kotlinx.coroutines.channels.Channel

object CB {
    fun <E> a(capacity: Int): Cy<E> = Cy(Channel(capacity))
}
