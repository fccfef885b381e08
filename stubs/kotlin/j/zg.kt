// kotlin.j.zg: kotlin.random.Random (b = Random.Default, a = nextLong(from, until))
package kotlin.j

import kotlin.random.Random

object zg {
    object b {
        fun a(from: Long, until: Long): Long = Random.Default.nextLong(from, until)
    }
}
