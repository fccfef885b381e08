/*
 * Declares the JNA binding to the macOS Security and CoreFoundation functions, plus the two C
 * structures that describe keychain attributes. Status-returning calls give an OSStatus, where 0
 * means success. Found password bytes are freed with SecKeychainItemFreeContent. Item references
 * and copied CFStrings are released with CFRelease.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/** The macOS Security and CoreFoundation calls MacosKeychainBackend makes, loaded with JNA. */
interface MacOsKeychainLibrary : Library {
    /**
     * Name lengths are byte counts of the given arrays, not character counts. A null keychain
     * pointer means the default keychain.
     */
    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: Int,
        passwordData: ByteArray?,
        itemRef: Pointer? = null,
    ): Int

    /**
     * Replaces the item's data with length bytes from data. A null attrList leaves the item's
     * attributes as they are.
     */
    fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

    /**
     * On success, passwordLength[0] receives the byte length and passwordData receives a pointer
     * to the bytes, which stay valid until SecKeychainItemFreeContent. itemRef, if given, receives
     * an item that needs CFRelease. A null out argument skips that output.
     */
    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: IntArray?,
        passwordData: PointerByReference?,
        itemRef: PointerByReference?,
    ): Int

    fun SecKeychainItemDelete(itemRef: Pointer): Int

    /**
     * Returns a CFString that the caller owns and releases with CFRelease, or null. Its text is
     * read one UTF-16 unit at a time with CFStringGetLength and CFStringGetCharacterAtIndex.
     */
    fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

    fun CFStringGetLength(theString: Pointer): Long

    /**
     * Maps CoreFoundation's 16-bit UniChar onto Kotlin Char, so a character outside the basic
     * plane comes back as two consecutive surrogate units.
     */
    fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

    fun CFRelease(cf: Pointer)

    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
}

/** Security's SecKeychainAttribute: a tag, and the attribute's bytes. */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure() {
    @JvmField var tag: Int = 0
    /**
     * Number of bytes at data. The FieldOrder above must match the C layout for JNA to read the
     * structure correctly.
     */
    @JvmField var length: Int = 0
    @JvmField var data: Pointer? = null
}

/** Security's SecKeychainAttributeList: a count, and a pointer to that many attributes. */
@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
    /**
     * Number of SecKeychainAttribute structures stored one after another at attr.
     */
    @JvmField var count: Int = 0
    @JvmField var attr: Pointer? = null
}
