// org.a.a.b.N_: PECOFF4J GroupIconDirectory (a = read/getCount/getEntry), as com.kichik.pecoff4j.resources.GroupIconDirectory; its entries (a = getWidth, b = getHeight, c = getId)
package org.a.a.b

import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.resources.GroupIconDirectoryEntry

class N_(private val directory: GroupIconDirectory) {
    fun a(): Int = directory.count

    fun a(index: Int): Entry = Entry(directory.getEntry(index))

    class Entry(private val entry: GroupIconDirectoryEntry) {
        fun a(): Int = entry.width

        fun b(): Int = entry.height

        fun c(): Int = entry.id
    }

    companion object {
        fun a(bytes: ByteArray): N_ = N_(GroupIconDirectory.read(bytes))
    }
}
