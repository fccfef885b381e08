/*
 * Shows a notification through the Objective-C runtime using the Foundation interop helper. It
 * creates a notification object, sets two text values on it, passes it to a center object, and
 * then makes one last call on it. All class and selector names come from the decoded table. Errors
 * and ordinary messages take the same path, and progress and counts are ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class MacNotifier : Notifier {
 companion object {
  @JvmStatic
  private val strings: Array<String>
  init {
   // Strings are kept encoded in the class and decoded once when it is loaded
   val decoded = Array<String>(11) { "" }
   var index = 0
   var data = ""
   var length = data.length
   var chunk = 9
   var offset = -1
   var key = 69
   var lastPart = false
   while (true) {
    if (data.isEmpty()) break
    offset++
    decoded[index++] = decode(key, prepare(data.substring(offset, offset + chunk)))
    offset += chunk
    if (offset < length) {
     chunk = data[offset].code
     continue
    }
    if (lastPart) {
     break
    }
    data = ""
    length = data.length
    chunk = 7
    offset = -1
    key = 76
    lastPart = true
   }
   strings = decoded
  }

  private fun prepare(part: String): CharArray {
   val chars = part.toCharArray()
   if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x74).toChar()
   }
   return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
   for (i in chars.indices) {
    val mask = when (i % 7) {
     0 -> 83
     1 -> 88
     2 -> 27
     3 -> 113
     4 -> 40
     5 -> 8
     else -> 116
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
  }
 }

 override suspend fun notify(message: String) {
  showNativeNotification(message)
 }

 override suspend fun notifyError(message: String) {
  showNativeNotification(message)
 }

 private fun showNativeNotification(message: String) {
  val nfc = Foundation.getClass(strings[2])
  // The object is created from the class looked up above and receives the setters that follow.
  val nscn = Foundation.invoke(nfc, strings[6])
  Foundation.invoke(nscn, strings[0], Foundation.nsString(strings[5]))
  Foundation.invoke(nscn, strings[1], Foundation.nsString(message.replace("", strings[7])))

  val nscls = Foundation.getClass(strings[10])
  val center = Foundation.invoke(nscls, strings[4])
  // Delivery happens only after both text values are set, so the setters must come first.
  Foundation.invoke(center, strings[8], nscn)
  // This last call on the notification object comes after delivery.
  Foundation.invoke(nscn, strings[9])
 }

 override fun reportProgress(progress: ScopeEvent) {
 }
 override fun reportCount(count: Long) {
 }
}
