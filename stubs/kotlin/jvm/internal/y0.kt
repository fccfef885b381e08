// kotlin.jvm.internal.y0: kotlin.jvm.internal.Ref.LongRef (a = element)
package kotlin.jvm.internal

class y0 {
    @JvmField
    var a: Long = 0L
}
