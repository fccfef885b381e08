// org.a.a.a.N8: PECOFF4J PEParser (a = parse), as com.kichik.pecoff4j.io.PEParser; its PE (g = getImageData) and ImageData (a = getResourceTable)
package org.a.a.a

import com.kichik.pecoff4j.PE
import com.kichik.pecoff4j.ResourceDirectory
import com.kichik.pecoff4j.io.PEParser
import java.io.File

object N8 {
    fun a(file: File): Pe = Pe(PEParser.parse(file))

    class Pe(private val pe: PE) {
        fun g(): ImageData = ImageData(pe.imageData)
    }

    class ImageData(private val data: com.kichik.pecoff4j.ImageData) {
        fun a(): ResourceDirectory? = data.resourceTable
    }
}
