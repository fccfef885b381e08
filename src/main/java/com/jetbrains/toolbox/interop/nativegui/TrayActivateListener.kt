/*
 * Tray icon listener whose activation runs TrayActivateAction under runBlocking. That action calls
 * install on the listener's UiApi handle, so onActivate holds the calling thread until that call
 * finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.UiApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class TrayActivateListener(val trayHandle: UiApi) : StatusNotifierListener {
    override fun onActivate(point: Point) {
        runBlocking(block = TrayActivateAction(this, point))
    }
}

/** A click on the tray icon shows the window. */
internal class TrayActivateAction(private val listener: TrayActivateListener, private val point: Point) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = listener.trayHandle.install()
}
