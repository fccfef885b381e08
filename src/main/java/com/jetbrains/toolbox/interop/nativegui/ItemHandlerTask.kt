package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy
import com.jetbrains.toolbox.WindowItem

internal class ItemHandlerTask(private val channel: Cy<NativeMessage>) : suspend (WindowItem) -> Unit {
    override suspend fun invoke(item: WindowItem) = itemHandlerTask(item, channel)
}

internal suspend fun itemHandlerTask(item: WindowItem, channel: Cy<NativeMessage>) {
    val response = createChannelMessage(item)
    channel.a(response)
}
