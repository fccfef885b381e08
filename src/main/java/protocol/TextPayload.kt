// The text payload of a ToolboxMessage (schema in ToolboxMessage.kt), in the shape flatc generates.
package protocol

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table

class TextPayload : Table() {
    /**
     * Reads slot 0 through vtable entry 4. An absent field has offset 0 and returns an empty
     * string, never null.
     */
    fun value(): String {
        val o = __offset(4)
        return if (o != 0) __string(o + bb_pos) else ""
    }

    companion object {
        /**
         * Has one field slot. The value string must already be in the builder, because a table
         * under construction can't nest another object.
         */
        @JvmStatic
        fun startTextPayload(builder: FlatBufferBuilder) = builder.startTable(1)

        @JvmStatic
        fun addValue(builder: FlatBufferBuilder, valueOffset: Int) = builder.addOffset(0, valueOffset, 0)

        @JvmStatic
        fun endTextPayload(builder: FlatBufferBuilder): Int = builder.endTable()
    }
}
