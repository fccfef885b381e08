// Stand-in for the relocated jna-platform WinNT.HANDLE.
package com.sun.jna.platform.win32

typealias c_2 = WinNT.HANDLE
