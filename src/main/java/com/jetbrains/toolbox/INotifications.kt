/*
 * Declares the D-Bus proxy for the desktop notification service's Notify method; its name and
 * parameter order must match the bus interface for calls to bind.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant

/** The desktop notification service on the D-Bus session bus (freedesktop Desktop Notifications). */
interface INotifications : DBusInterface {
    /**
     * Returns the notification's id; passing an earlier id as replacesId replaces that
     * notification.
     */
    fun Notify(
        appName: String, replacesId: UInt32, appIcon: String, summary: String, body: String,
        actions: List<String>, hints: Map<String, Variant<*>>, expireTimeout: Int
    ): UInt32
}
