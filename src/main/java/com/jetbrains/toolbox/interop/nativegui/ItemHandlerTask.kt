/*
 * Turns each WindowItem into a NativeMessage through createChannelMessage and sends it on a shared
 * channel. ItemHandlerTask wraps this as a suspend function object, and the send may suspend until
 * the channel accepts the message.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.channels.Channel
import com.jetbrains.toolbox.WindowItem

internal class ItemHandlerTask(private val channel: Channel<NativeMessage>) : suspend (WindowItem) -> Unit {
    override suspend fun invoke(item: WindowItem) = itemHandlerTask(item, channel)
}

internal suspend fun itemHandlerTask(item: WindowItem, channel: Channel<NativeMessage>) {
    val response = createChannelMessage(item)
    channel.send(response)
}
