/*
 * Implements the keychain interface without native code: each status call returns -4, the
 * error-message lookup gives null, string queries report length 0 or a zero char, and release
 * calls do nothing. Callers therefore see a failure status instead of an exception.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

// used when the native library can't be loaded; every call reports -4 (unimplemented)
internal class FallbackMacOsKeychainLibrary : MacOsKeychainLibrary {
  override fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: Int,
    passwordData: ByteArray?,
    itemRef: Pointer?,
  ): Int = -4

  override fun SecKeychainItemModifyContent(
    itemRef: Pointer,
    attrList: Any?,
    length: Int,
    data: ByteArray?,
  ): Int = -4

  /**
   * Never writes to passwordData or itemRef, so their values stay as the caller created them and
   * nothing needs freeing or releasing afterwards.
   */
  override fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?,
  ): Int = -4

  override fun SecKeychainItemDelete(itemRef: Pointer): Int = -4

  /**
   * Returning null sends logStatus down the path that appends only the numeric status.
   */
  override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

  override fun CFStringGetLength(theString: Pointer): Long = 0L

  override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = '\u0000'

  override fun CFRelease(cf: Pointer) {}

  override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}
}
