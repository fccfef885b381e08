// kotlin.h.u_: kotlin.io FilesKt (a = writeText, g = nameWithoutExtension)
package kotlin.h

import java.io.File

object u_ {
    fun a(file: File, text: String) = file.writeText(text)

    fun g(file: File): String = file.nameWithoutExtension
}
