/*
 * Binds the glibc call that reports the version of the running C library.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

interface LibC : Library {
    fun gnu_get_libc_version(): String

    companion object {
        val INSTANCE: LibC = Native.load("", LibC::class.java)
    }
}
