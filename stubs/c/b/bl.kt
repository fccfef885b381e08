// c.b.bl: kotlinx.serialization.SerializationException
package c.b

typealias bl = kotlinx.serialization.SerializationException
