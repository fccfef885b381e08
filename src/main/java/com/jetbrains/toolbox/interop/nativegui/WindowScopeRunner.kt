/*
 * Installs the listener's tray handle when invoked. WindowScopeRunner adapts this to a suspend
 * (CoroutineScope) -> Unit and installs the handle whatever scope is passed in.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

internal class WindowScopeRunner(private val listener: TrayMenuItemListener) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = windowScopeRunner(listener)
}

internal suspend fun windowScopeRunner(listener: TrayMenuItemListener) {
    listener.trayHandle.install()
}
