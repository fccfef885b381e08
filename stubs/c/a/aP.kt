// c.a.aP: kotlinx.coroutines.CoroutineStart
package c.a

typealias aP = kotlinx.coroutines.CoroutineStart
