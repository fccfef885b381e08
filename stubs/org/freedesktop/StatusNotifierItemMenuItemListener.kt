// Stand-in for org.freedesktop.StatusNotifierItemMenuItemListener (java-statusnotifier 0.1.x): a tray menu item chosen.
package org.freedesktop

interface StatusNotifierItemMenuItemListener {
    fun onActivated()
}
