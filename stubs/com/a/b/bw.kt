// com.a.b.bw: com.google.flatbuffers.FlatBufferBuilder (a = createString/createByteVector, g = finish, f = sizedByteArray)
package com.a.b

import com.google.flatbuffers.FlatBufferBuilder

class bw : FlatBufferBuilder() {
    fun a(s: String): Int = createString(s)

    fun a(bytes: ByteArray): Int = createByteVector(bytes)

    fun g(rootTable: Int) = finish(rootTable)

    fun f(): ByteArray = sizedByteArray()
}
