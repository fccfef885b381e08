// kotlin.text.An: kotlin.text.Charsets (a = UTF_8; Charsets.a where a call names the object itself)
package kotlin.text

import java.nio.charset.Charset

object An {
    @JvmField
    val a: Charset = Charsets.UTF_8
}

val Charsets.a: Charset get() = UTF_8
