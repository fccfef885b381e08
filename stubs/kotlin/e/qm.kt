// kotlin.e.qm: kotlin.coroutines.Continuation (written raw, so of Any?)
package kotlin.e

typealias qm = kotlin.coroutines.Continuation<Any?>
