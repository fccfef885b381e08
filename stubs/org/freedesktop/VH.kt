// Stand-in for org.freedesktop.IconLoader (java-statusnotifier 0.1.x), relocated as VH: a tray icon read as ARGB bytes.
package org.freedesktop

class Pixmap(val width: Int, val height: Int, val data: ByteArray)

object VH {
    // loadPixmap(width, height, stream): width * height * 4 bytes, as many as the stream holds
    fun a(width: Int, height: Int, stream: java.io.InputStream?): Pixmap =
        Pixmap(width, height, stream?.use { it.readNBytes(width * height * 4) } ?: ByteArray(0))
}
