// org.a.a.c.Ol: PECOFF4J ResourceHelper (a = findResources), as com.kichik.pecoff4j.util.ResourceHelper; its ResourceEntry (b = getData)
package org.a.a.c

import com.kichik.pecoff4j.ResourceDirectory
import com.kichik.pecoff4j.ResourceEntry
import com.kichik.pecoff4j.util.ResourceHelper

object Ol {
    fun a(directory: ResourceDirectory, type: Int): Array<Entry> =
        ResourceHelper.findResources(directory, type).map(::Entry).toTypedArray()

    fun a(directory: ResourceDirectory, type: Int, name: Int): Array<Entry> =
        ResourceHelper.findResources(directory, type, name).map(::Entry).toTypedArray()

    class Entry(private val entry: ResourceEntry) {
        fun b(): ByteArray = entry.data
    }
}
