package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy
import com.jetbrains.toolbox.WindowItem

internal suspend fun itemHandlerTask(item: WindowItem, channel: Cy) {
    val response = DbusRequestHandler.toResponse(item)
    channel.a(response)
}
