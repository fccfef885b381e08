package com.jetbrains.toolbox.interop.nativegui

import c.a.AZ
import com.jetbrains.toolbox.Installer
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(val trayHandle: Installer) : StatusNotifierListener {
    override fun onActivate(point: Point) {
        AZ.a(null, TrayActivateAction(this, point), 1, null)
    }
}
