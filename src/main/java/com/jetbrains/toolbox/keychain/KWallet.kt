/*
 * Declares the D-Bus methods of the KDE wallet service used to find the network wallet, open it,
 * and read or write a password in a folder. open returns the handle that the read and write calls
 * take, and every call names the application id.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.DBusInterface

/** The KDE wallet service's D-Bus interface, the calls KWalletBackend makes. */
interface KWallet : DBusInterface {
    fun networkWallet(): String

    /**
     * wId identifies the window for the wallet's prompt. The result is the handle that
     * readPassword and writePassword take.
     */
    fun open(wallet: String, wId: Long, appid: String): Int

    fun readPassword(handle: Int, folder: String, key: String, appid: String): String

    fun writePassword(handle: Int, folder: String, key: String, value: String, appid: String): Int
}
