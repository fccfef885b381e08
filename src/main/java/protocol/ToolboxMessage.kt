// The program's messages to and from the native host: FlatBuffers tables in the shape flatc generates (for Java)
// from this schema, over flatbuffers-java.
//
//   table TextPayload { value: string; }
//   table BinaryPayload { mime_type: string; data: [ubyte]; }
//   union Payload { TextPayload, BinaryPayload }
//   table ToolboxMessage { id: string; type: string; payload: Payload; }
//   root_type ToolboxMessage;
package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ToolboxMessage : Table() {
    /**
     * Points this reusable accessor at the table at absolute position _i in _bb, so one object can
     * read message after message.
     */
    fun __assign(_i: Int, _bb: ByteBuffer): ToolboxMessage {
        __reset(_i, _bb)
        return this
    }

    fun id(): String {
        val o = __offset(4)
        return if (o != 0) __string(o + bb_pos) else ""
    }

    /** The field `type`: the command the message carries. */
    fun command(): String {
        // Vtable entry 6 is slot 1, the schema's type field. An absent field reads as an empty
        // string.
        val o = __offset(6)
        return if (o != 0) __string(o + bb_pos) else ""
    }

    /** The payload's kind: 1 TextPayload, 2 BinaryPayload, 0 none. */
    fun payloadType(): Int {
        val o = __offset(8)
        // The union tag is one unsigned byte. Masking with 0xFF stops sign extension, so a stored
        // 0xFF reads as 255, not -1.
        return if (o != 0) bb.get(o + bb_pos).toInt() and 0xFF else 0
    }

    fun payload(obj: Table): Table? {
        val o = __offset(10)
        // __union fills the given table, whose class must match payloadType, with the payload's
        // position and returns it. An absent payload gives null.
        return if (o != 0) __union(obj, o + bb_pos) else null
    }

    companion object {
        /** flatc's getRootAsToolboxMessage. */
        @JvmStatic
        fun fromByteBuffer(_bb: ByteBuffer): ToolboxMessage {
            // FlatBuffers data is little-endian. This sets the byte order on the caller's own
            // buffer.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The four bytes at the buffer's position hold the root table's offset from that
            // position. For example, with position 8 and a stored 16, the table starts at 24.
            return ToolboxMessage().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }

        @JvmStatic
        fun startToolboxMessage(builder: FlatBufferBuilder) = builder.startTable(4)

        @JvmStatic
        fun addId(builder: FlatBufferBuilder, idOffset: Int) = builder.addOffset(0, idOffset, 0)

        @JvmStatic
        fun addType(builder: FlatBufferBuilder, typeOffset: Int) = builder.addOffset(1, typeOffset, 0)

        /**
         * Type 0 equals the default and isn't written, so a message without a payload carries
         * neither a tag nor a union offset.
         */
        @JvmStatic
        fun addPayloadType(builder: FlatBufferBuilder, payloadType: Byte) = builder.addByte(2, payloadType, 0)

        @JvmStatic
        fun addPayload(builder: FlatBufferBuilder, payloadOffset: Int) = builder.addOffset(3, payloadOffset, 0)

        /**
         * Returns the table's offset, which FlatBufferBuilder.finish takes to make it the root
         * before the bytes can be read.
         */
        @JvmStatic
        fun endToolboxMessage(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
