/*
 * Passes messages to the notifier that the UiApi delegate supplies, first cutting each one to
 * length with a shared MessageTruncator. Progress and count reports are accepted and dropped.
 */
package com.jetbrains.toolbox

class DelegatingNotifier(private val delegate: UiApi) : Notifier {
 companion object {
  @JvmStatic
  private val companion = MessageTruncator()
  @JvmStatic
  private val strings: Array<String>
  init {
   // Strings are kept encoded in the class and decoded once when it is loaded
   val decoded = Array<String>(2) { "" }
   var index = 0
   val data = ""
   val length = data.length
   var chunk = 8
   var offset = -1
   while (true) {
    if (data.isEmpty()) break
    offset++
    decoded[index++] = decode(40, prepare(data.substring(offset, offset + chunk)))
    offset += chunk
    if (offset >= length) {
     break
    }
    chunk = data[offset].code
   }
   strings = decoded
  }

  private fun prepare(part: String): CharArray {
   val chars = part.toCharArray()
   if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x63).toChar()
   }
   return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
   for (i in chars.indices) {
    val mask = when (i % 7) {
     0 -> 18
     1 -> 32
     2 -> 54
     3 -> 90
     4 -> 101
     5 -> 55
     else -> 99
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
  }
 }

 override suspend fun notify(message: String) {
  // The delegate's notifier is fetched again on every call.
  delegate.notifier().notify(companion.truncate(message))
 }

 override suspend fun notifyError(message: String) {
  // Errors take the same path as ordinary messages, so the receiver cannot tell them apart.
  delegate.notifier().notify(companion.truncate(message))
 }

 override fun reportProgress(progress: ScopeEvent) {
 }
 override fun reportCount(count: Long) {
 }
}
