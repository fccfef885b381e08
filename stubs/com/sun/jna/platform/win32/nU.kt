// Stand-in for the relocated jna-platform KnownFolders: the folder GUIDs the code names.
package com.sun.jna.platform.win32

object nU {
    @JvmField val o: Guid.GUID = KnownFolders.FOLDERID_Programs
    @JvmField val E: Guid.GUID = KnownFolders.FOLDERID_RoamingAppData
    @JvmField val F: Guid.GUID = KnownFolders.FOLDERID_LocalAppData
}
