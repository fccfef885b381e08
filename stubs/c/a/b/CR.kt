// c.a.b.CR: kotlinx.coroutines.flow.Flow
package c.a.b

typealias CR<T> = kotlinx.coroutines.flow.Flow<T>
