// kotlin.e.qr: kotlin.coroutines.CoroutineContext
package kotlin.e

typealias qr = kotlin.coroutines.CoroutineContext
