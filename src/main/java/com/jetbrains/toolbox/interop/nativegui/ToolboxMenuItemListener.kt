package com.jetbrains.toolbox.interop.nativegui

import c.a.AZ
import com.jetbrains.toolbox.SelfApi
import org.freedesktop.StatusNotifierItemMenuItemListener

internal class ToolboxMenuItemListener(val toolboxHandle: SelfApi) : StatusNotifierItemMenuItemListener {
    override fun onActivated() {
        AZ.a(null, ToolboxMenuAction(this), 1, null)
    }
}
