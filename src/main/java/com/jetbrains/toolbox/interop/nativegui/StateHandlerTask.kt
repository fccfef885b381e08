/*
 * Relays each NativeMessage unchanged onto a shared channel. StateHandlerTask exposes this as a
 * suspend function object, and the send may suspend until the channel accepts the message.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.channels.Channel

internal class StateHandlerTask(private val channel: Channel<NativeMessage>) : suspend (NativeMessage) -> Unit {
    override suspend fun invoke(state: NativeMessage) = stateHandlerTask(state, channel)
}

internal suspend fun stateHandlerTask(state: NativeMessage, channel: Channel<NativeMessage>) {
    channel.send(state)
}
