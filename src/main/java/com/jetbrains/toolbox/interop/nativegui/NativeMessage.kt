/*
 * Wraps one raw byte payload; the pump's message channel carries values of this type.
 */
package com.jetbrains.toolbox.interop.nativegui

class NativeMessage(val payload: ByteArray)
