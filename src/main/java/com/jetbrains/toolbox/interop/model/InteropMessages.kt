/*
 * Gives the native host's message type a name in the interop layer and builds text messages
 * through createTextResponse.
 */
package com.jetbrains.toolbox.interop.model

import com.jetbrains.toolbox.interop.nativegui.NativeMessage
import com.jetbrains.toolbox.interop.nativegui.createTextResponse

/** A message for the native host, under the name SelfApiController gives it. */
typealias InteropMessage = NativeMessage

object InteropMessages {
    /**
     * The id, type and data go to createTextResponse in the same order.
     */
    fun create(id: String, type: String, data: String): InteropMessage = createTextResponse(id, type, data)
}
