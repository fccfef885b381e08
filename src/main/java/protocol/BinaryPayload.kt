// The binary payload of a ToolboxMessage (schema in ToolboxMessage.kt): bytes and their MIME type, in the shape flatc
// generates.
package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

class BinaryPayload : Table() {
    companion object {
        /**
         * Opens a table with two field slots: slot 0 holds the MIME type string and slot 1 holds
         * the byte vector. FlatBuffers can't build nested objects while a table is open, so both
         * must be created before this call.
         */
        @JvmStatic
        fun startBinaryPayload(builder: FlatBufferBuilder) = builder.startTable(2)

        /**
         * An offset of 0 equals the default, so it isn't written and the field stays absent.
         */
        @JvmStatic
        fun addMimeType(builder: FlatBufferBuilder, mimeTypeOffset: Int) = builder.addOffset(0, mimeTypeOffset, 0)

        @JvmStatic
        fun addData(builder: FlatBufferBuilder, dataOffset: Int) = builder.addOffset(1, dataOffset, 0)

        @JvmStatic
        fun endBinaryPayload(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
