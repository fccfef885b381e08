package com.jetbrains.toolbox.interop.nativegui

internal suspend fun windowScopeRunner(listener: TrayMenuItemListener) {
    listener.trayHandle.install()
}
