package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy

internal suspend fun stateHandlerTask(state: NativeMessage, channel: Cy) {
    channel.a(state)
}
