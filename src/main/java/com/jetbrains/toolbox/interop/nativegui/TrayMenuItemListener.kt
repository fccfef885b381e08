/*
 * Menu item listener that, on activation, blocks the calling thread while WindowScopeRunner runs
 * with this listener and its UiApi handle.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.UiApi
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class TrayMenuItemListener(val trayHandle: UiApi) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        runBlocking(block = WindowScopeRunner(this))
    }
}
