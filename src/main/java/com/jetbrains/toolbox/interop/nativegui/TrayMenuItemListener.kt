package com.jetbrains.toolbox.interop.nativegui

import c.a.AZ
import com.jetbrains.toolbox.Installer
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class TrayMenuItemListener(val trayHandle: Installer) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        AZ.a(null, WindowScopeRunner(this), 1, null)
    }
}
