package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Installer
import kotlinx.coroutines.runBlocking
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class TrayMenuItemListener(val trayHandle: Installer) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        runBlocking(block = WindowScopeRunner(this))
    }
}
