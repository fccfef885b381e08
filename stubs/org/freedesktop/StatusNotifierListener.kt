// Stand-in for org.freedesktop.StatusNotifierListener (java-statusnotifier 0.1.x): a click on the tray icon.
package org.freedesktop

interface StatusNotifierListener {
    fun onActivate(point: Point)
}
