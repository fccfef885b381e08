// kotlin.on: kotlin.Pair
package kotlin

typealias on<A, B> = Pair<A, B>
