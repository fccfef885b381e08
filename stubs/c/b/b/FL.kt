// c.b.b.FL: kotlinx.serialization.descriptors.SerialDescriptor
package c.b.b

typealias FL = kotlinx.serialization.descriptors.SerialDescriptor
