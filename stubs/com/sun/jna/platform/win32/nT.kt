// Stand-in for the relocated jna-platform Kernel32Util: a() is getLastErrorMessage().
package com.sun.jna.platform.win32

object nT {
    @JvmStatic fun a(): String = Kernel32Util.getLastErrorMessage()
}
