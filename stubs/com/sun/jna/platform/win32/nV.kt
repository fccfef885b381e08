// Stand-in for the relocated jna-platform Shell32Util: a(guid) is getKnownFolderPath(guid).
package com.sun.jna.platform.win32

object nV {
    @JvmStatic fun a(folder: Guid.GUID): String = Shell32Util.getKnownFolderPath(folder)
}
