// kotlin.text.An: kotlin.text.Charsets (a = UTF_8)
package kotlin.text

import java.nio.charset.Charset

object An {
    @JvmField
    val a: Charset = Charsets.UTF_8
}
