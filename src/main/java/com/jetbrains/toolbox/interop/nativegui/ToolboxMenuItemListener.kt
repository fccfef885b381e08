/*
 * Menu item listener whose activation runs ToolboxMenuAction under runBlocking. That action calls
 * shutdown on the listener's SelfApi handle, so onActivated returns only after shutdown returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class ToolboxMenuItemListener(val toolboxHandle: SelfApi) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        runBlocking(block = ToolboxMenuAction(this))
    }
}

/** The tray menu's second item ends the program. */
internal class ToolboxMenuAction(private val listener: ToolboxMenuItemListener) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = listener.toolboxHandle.shutdown()
}
