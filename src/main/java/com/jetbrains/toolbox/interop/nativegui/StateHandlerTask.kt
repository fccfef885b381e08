package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy

internal class StateHandlerTask(private val channel: Cy<NativeMessage>) : suspend (NativeMessage) -> Unit {
    override suspend fun invoke(state: NativeMessage) = stateHandlerTask(state, channel)
}

internal suspend fun stateHandlerTask(state: NativeMessage, channel: Cy<NativeMessage>) {
    channel.a(state)
}
