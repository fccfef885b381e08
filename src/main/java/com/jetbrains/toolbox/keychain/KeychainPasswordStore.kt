/*
 * Implements Keychain on the Windows credential store through the Advapi32 JNA binding, using
 * generic credentials whose target name is the account. The service argument is not used by either
 * method. getPassword reads the credential, copies its blob into a UTF-8 string and frees the
 * native buffer in every path. storePassword writes a new credential built by buildCredential, or
 * deletes the existing one when the password is empty. Neither path reports failures to the
 * caller. The companion holds log fragments and the routine that builds them from packed chunks.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

/**
 * Stores and retrieves passwords in the Windows credential store through Advapi32.
 */
class KeychainPasswordStore : Keychain {

  /**
   * Availability depends only on the current platform being Windows; no probe of the credential
   * API is made.
   */
  override fun isAvailable(): Boolean {
    return PlatformInfo.current.isWindows()
  }

  /**
   * Returns null when no credential exists, when the read fails, or when anything throws; the
   * error is logged first.
   */
  override fun getPassword(service: String, account: String): String? {
    val pcredential = PCREDENTIAL()
    try {
      // 1 = generic credential
      if (!CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcredential)) {
        // The failure message joins stored fragments with the account and the last Win32 error
        // text.
        Logger.debug("${strings[2]}$account${strings[1]}${Kernel32Util.getLastErrorMessage()}")
        return null
      }
      val credential = pcredential.credential
      // A missing credential pointer throws here, and the catch below turns that into a null
      // result.
      val stored = CREDENTIAL(credential!!)
      // Copies exactly CredentialBlobSize bytes from offset 0; a null blob yields an empty string
      // rather than null.
      val blob = stored.CredentialBlob?.getByteArray(0, stored.CredentialBlobSize) ?: ByteArray(0)
      return String(blob, Charsets.UTF_8)
    }
    catch (e: Throwable) {
      Logger.warn(e)
      return null
    }
    finally {
      // Runs after success, failure and exceptions, releasing the buffer CredRead allocated; it is
      // skipped when no credential pointer was set.
      val credential = pcredential.credential
      if (credential != null) {
        CredAdvapi32.INSTANCE.CredFree(credential)
      }
    }

  }

  /**
   * Stores a password as a generic credential; an empty password deletes the stored one.
   *
   * @param service The service name
   * @param account The account name
   * @param password The password to store
   */
  override fun storePassword(service: String, account: String, password: String) {
    if (password.isEmpty()) {
      try {
        // The boolean result is ignored and exceptions are swallowed, so deleting an absent
        // credential is silent.
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      }
      catch (e: Throwable) {
        // best-effort delete
      }
      return
    }
    val pass = password.toByteArray(Charsets.UTF_8)
    // The account name serves as both target name and user name, which is the key getPassword
    // later reads by.
    val userCredential = buildCredential(account, account, pass)
    try {
      // The result of CredWrite is not checked, so a rejected write is not reported.
      CredAdvapi32.INSTANCE.CredWrite(userCredential, 0)
    }
    catch (e: Throwable) {
    }
  }

  private fun buildCredential(key: String, username: String?, credentialBlob: ByteArray): CREDENTIAL {
    val userCredential = CREDENTIAL()
    userCredential.Flags = 0
    // generic credential
    userCredential.Type = 1
    userCredential.TargetName = WString(key)
    // The size is the UTF-8 byte count, not the character count; for example, a two-character
    // password with one accented letter is 3 bytes.
    userCredential.CredentialBlobSize = credentialBlob.size
    userCredential.CredentialBlob = byteArrayPointer(credentialBlob)
    // persisted on the local machine
    userCredential.Persist = 2
    userCredential.UserName = WString(username)
    return userCredential
  }

  companion object {
    // log message fragments are kept encoded and decoded when the class loads
    private val strings: Array<String?> = Array(8) { "" }

    /**
     * Walks a packed string of chunks: the first chunk has the fixed length 44, and each later
     * chunk is preceded by one character whose code is its length. Every chunk is masked and
     * decoded, then stored in the next result slot. When the first source runs out, it switches to
     * a second source that starts with a 7-character chunk. Seed 99 is used for chunks of the
     * first source and seed 94 for the second. It returns once the second source is exhausted.
     */
    private fun decodeStrings(): Array<String?> {
      val result = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var length = "".length
      var chunkLength = ','.code
      var offset = -1
      outer@ while (true) {
        var seed = 99
        offset++
        var chunk = packed.substring(offset, offset + chunkLength)
        var secondPart = false
        while (true) {
          val decoded = decode(seed, mask(chunk))
          if (secondPart) {
            result[count++] = decoded
            offset += chunkLength
            if (offset < length) {
              chunkLength = packed[offset].code
            }
            else {
              return result
            }
          }
          else {
            result[count++] = decoded
            offset += chunkLength
            if (offset < length) {
              chunkLength = packed[offset].code
              continue@outer
            }
            packed = ""
            length = "".length
            chunkLength = 7
            offset = -1
          }
          seed = 94
          offset++
          chunk = packed.substring(offset, offset + chunkLength)
          secondPart = true
        }
      }
    }

    /**
     * Only one-character strings are changed, by XOR with 0x17.
     */
    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    /**
     * Same scheme as above with a different key cycle; for example, index 7 wraps to key 21.
     */
    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 21
          1 -> 52
          2 -> 118
          3 -> 102
          4 -> 41
          5 -> 125
          else -> 23
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
