// kotlin.l.zN: kotlin.reflect.KClass (written raw, so star-projected)
package kotlin.l

typealias zN = kotlin.reflect.KClass<*>
