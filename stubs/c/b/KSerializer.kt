// c.b.KSerializer: kotlinx.serialization.KSerializer (relocated only)
package c.b

typealias KSerializer<T> = kotlinx.serialization.KSerializer<T>
