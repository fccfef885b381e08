/*
 * Wraps Objective-C object references as native longs and declares the runtime calls that look up
 * classes, register selectors and send messages. NSString.create builds an NSString by passing a
 * native UTF-8 copy of a Kotlin string through Foundation.invoke.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

/** An Objective-C object or class reference (`id`). */
class ID(value: Long = 0) : NativeLong(value) {
    /**
     * Narrowing takes the low bits of the full value: an ID of 0x1234 gives the byte 0x34 and the
     * short 0x1234.
     */
    override fun toByte(): Byte = toLong().toByte()
    override fun toShort(): Short = toLong().toShort()
}

/** The Objective-C runtime and CoreFoundation calls that [Foundation] makes (macOS). */
interface NativeInteropFoundationMac : Library {
    fun objc_getClass(name: String): ID

    fun objc_msgSend(receiver: ID, selector: Pointer, vararg args: Any): ID

    /**
     * Returns the selector for the name, which is the same pointer for every call with an equal
     * name.
     */
    fun sel_registerName(name: String): Pointer

    fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long
}

/**
 * create passes a NUL-terminated UTF-8 copy of the text, made by stringPointer.
 */
object NSString {
    /** A new autoreleased NSString holding [str]. */
    fun create(str: String): ID =
        Foundation.invoke(Foundation.getClass(""), "", stringPointer(str))
}
