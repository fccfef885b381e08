package com.jetbrains.toolbox.interop.nativegui

import c.a.AZ
import com.jetbrains.toolbox.SelfApi
import kotlinx.coroutines.CoroutineScope
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class ToolboxMenuItemListener(val toolboxHandle: SelfApi) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        AZ.a(null, ToolboxMenuAction(this), 1, null)
    }
}

/** The tray menu's second item ends the program. */
internal class ToolboxMenuAction(private val listener: ToolboxMenuItemListener) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = listener.toolboxHandle.shutdown()
}
