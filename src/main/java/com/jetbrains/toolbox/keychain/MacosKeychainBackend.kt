/*
 * Stores, reads and deletes generic passwords in the macOS keychain through JNA. If the native
 * library cannot be loaded, the backend uses a stub whose calls all fail. getPassword and
 * storePassword both begin with a find call keyed by service and account. storePassword then adds
 * a new item, updates the found item's content, or deletes the found item when the password is
 * empty. Statuses go through logStatus, and found item references are released with CFRelease once
 * used.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

internal class MacosKeychainBackend : KeychainBackend {
  /**
   * Any Throwable, such as a missing library or a link error, is logged and replaced by the
   * fallback, so a load failure does not propagate out of construction.
   */
  private val library = try {
    Native.load(STRINGS[12], MacOsKeychainLibrary::class.java)
  }
  catch (e: Throwable) {
    Logger.error(e, STRINGS[0])
    FallbackMacOsKeychainLibrary()
  }

  /**
   * Depends only on the platform flag, so it stays true on macOS even while the fallback library
   * is in use.
   */
  override fun isAvailable(): Boolean = AppSettings.isMacOs

  override fun getPassword(service: String, account: String): String? {
    val accountBytes = account.toByteArray(Charsets.UTF_8)
    val passwordLength = intArrayOf(0)
    val passwordData = PointerByReference()
    val itemRef = PointerByReference()

    val status = logStatus(
      STRINGS[3],
      library.SecKeychainFindGenericPassword(
        null,
        service.length, service.toByteArray(Charsets.UTF_8),
        accountBytes.size, accountBytes,
        passwordLength, passwordData, itemRef
      )
    )
    // user canceled (-128) or authorization failed (-25293)
    if (status == -128 || status == -25293) {
      return null
    }

    // Any status other than the two above falls through to here, and null is returned when no data
    // pointer was written.
    val data = passwordData.value ?: return null
    // Copies exactly the reported byte count from the native buffer and decodes it as UTF-8; for
    // example, a length of 5 copies 5 bytes.
    val result = String(data.getByteArray(0L, passwordLength[0]), Charsets.UTF_8)
    // The result has already been copied into a Kotlin string, so the native buffer can be freed
    // here.
    library.SecKeychainItemFreeContent(null, data)
    return result
  }

  private fun logStatus(title: String, status: Int): Int {
    // 0 is success, -25300 means the item was not found
    if (status != 0 && status != -25300) {
      // The returned string is released with CFRelease below; a null result leaves only the
      // numeric status in the message.
      val statusText = library.SecCopyErrorMessageString(status, null)
      val message = StringBuilder(title).append(STRINGS[9])
      if (statusText == null) {
        message.append(status)
        return status
      }

      // Copies the string one UTF-16 unit at a time, for indices 0 to length minus 1.
      val chars = CharArray(library.CFStringGetLength(statusText).toInt()) { index ->
        library.CFStringGetCharacterAtIndex(statusText, index.toLong())
      }
      library.CFRelease(statusText)
      message.append(chars).append(STRINGS[11]).append(status).append(')')
    }
    return status
  }

  override fun storePassword(service: String, account: String, password: String) {
    val serviceBytes = service.toByteArray(Charsets.UTF_8)
    val accountBytes = account.toByteArray(Charsets.UTF_8)

    if (password.isEmpty()) {
      val itemRef = PointerByReference()
      // Passes null for length and data, so only the item reference is requested and not the
      // secret.
      val status = library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRef)
      // When the item is missing (-25300) or the find returns -67701, there is nothing to delete,
      // so the method returns without logging.
      if (status == -25300 || status == -67701) {
        return
      }
      logStatus(STRINGS[14], status)
      // Deletes the found item, then releases the reference the find handed back.
      itemRef.value?.let {
        logStatus(STRINGS[16], library.SecKeychainItemDelete(it))
        library.CFRelease(it)
      }
      return
    }

    val itemRef = PointerByReference()
    logStatus(
      STRINGS[2],
      library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRef)
    )

    val passwordBytes = password.toByteArray(Charsets.UTF_8)
    val reference = itemRef.value
    if (reference == null) {
      val addStatus = library.SecKeychainAddGenericPassword(
        null,
        serviceBytes.size, serviceBytes,
        accountBytes.size, accountBytes,
        passwordBytes.size, passwordBytes
      )
      logStatus(STRINGS[13], addStatus)
    }
    else {
      // Builds a one-attribute list naming the account, so the update changes the password data
      // under the same account.
      val account = SecKeychainAttribute()
      // 'acct' attribute tag
      account.tag = 1633903476
      account.length = accountBytes.size
      // An empty account leaves data unset, because JNA rejects a zero-size Memory allocation.
      if (accountBytes.isNotEmpty()) {
        account.data = Memory(accountBytes.size.toLong()).also {
          it.write(0L, accountBytes, 0, accountBytes.size)
        }
      }
      val attrs = SecKeychainAttributeList()
      attrs.count = 1
      // Copies the struct fields into native memory; without this, the pointer stored in attrs
      // would point at stale contents.
      account.write()
      attrs.attr = account.pointer

      logStatus(
        STRINGS[8],
        library.SecKeychainItemModifyContent(reference, attrs, passwordBytes.size, passwordBytes)
      )
      library.CFRelease(reference)
    }
    // Zeroes the local UTF-8 copy of the password once the keychain calls are finished.
    passwordBytes.fill(0)
  }

  companion object {
    private val STRINGS: Array<String>

    // decodes the encoded string table
    init {
      // Fills up to 18 slots by decoding consecutive chunks, where each chunk's length comes from
      // the character after the previous chunk; slots that are not reached stay empty.
      val strings = Array(18) { "" }
      var count = 0
      var source = ""
      var chunkLength = '!'.code
      var key = 16
      var lastPart = false
      var position = -1
      while (true) {
        position++
        if (source.isEmpty()) break
        strings[count++] = decode(key, toChars(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < source.length) {
          chunkLength = source[position].code
          continue
        }
        // Once the first source is used up, a second pass runs with a fixed chunk length and a
        // different key, and the loop ends when that pass finishes too.
        if (lastPart) {
          break
        }
        source = ""
        chunkLength = 6
        key = 97
        lastPart = true
        position = -1
      }
      STRINGS = strings
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-character chunk gets an extra XOR with 0x69 before it is decoded.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x69).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every 7 positions and is XORed with the key; for example, index 8 uses
        // the mask at position 1.
        val mask = when (index % 7) {
          0 -> 89
          1 -> 10
          2 -> 84
          3 -> 79
          4 -> 122
          5 -> 75
          else -> 105
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interned so that equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
