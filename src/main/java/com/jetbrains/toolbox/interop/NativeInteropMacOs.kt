/*
 * Binds the host program's native macOS helper library through JNA, loading it on first use and
 * forwarding the Dock path update to it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Binding to the native macOS helper library of the host program (Dock tiles). The library ships with the host
 * program, not with this code base.
 */
interface NativeInteropMacOs : Library {
    fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean

    companion object {
        /**
         * by lazy defers Native.load until the first call, so a missing library fails there rather
         * than when the interface is loaded. A successful load is reused by later calls.
         */
        private val INSTANCE: NativeInteropMacOs by lazy { Native.load("", NativeInteropMacOs::class.java) }

        fun updateDockedAppPathMac(oldPath: String, newPath: String): Boolean = INSTANCE.updateDockedAppPathMac(oldPath, newPath)
    }
}
