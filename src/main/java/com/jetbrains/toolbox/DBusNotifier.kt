/*
 * Implements Notifier over a D-Bus connection. notify and notifyError send a desktop notification
 * through a remote INotifications proxy, while reportProgress and reportCount broadcast a signal
 * that carries a map of properties. Every bus name and text comes from the string table decoded in
 * the companion initializer. The id returned by each notification is kept and passed into the next
 * one. Failures are logged and never thrown.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class DBusNotifier : Notifier {
 companion object {
  @JvmStatic
  private val strings: Array<String>
  init {
   // Strings are kept encoded in the class and decoded once when it is loaded
   val decoded = Array<String>(18) { "" }
   var index = 0
   var data = ""
   var length = data.length
   var chunk = 24
   var offset = -1
   var key = 100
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
    // After the first block runs out, the loop switches once to a second block with its own
    // starting length and key, and lastPart ends the loop after that block.
    if (lastPart) {
     break
    }
    data = ""
    length = data.length
    chunk = 5
    offset = -1
    key = 45
    lastPart = true
   }
   strings = decoded
  }

  private fun prepare(part: String): CharArray {
   val chars = part.toCharArray()
   // A one-character chunk gets an extra XOR before the shared step.
   if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x7c).toChar()
   }
   return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
   for (i in chars.indices) {
    // The mask repeats every seven positions and is combined with the block key.
    val mask = when (i % 7) {
     0 -> 116
     1 -> 14
     2 -> 98
     3 -> 18
     4 -> 44
     5 -> 104
     else -> 124
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
  }
 }

 override suspend fun notify(message: String) {
  showNotification(Notifier.title(), DesktopEntryChannel.writer.iconPath(), message)
 }

 override suspend fun notifyError(message: String) {
  showNotification(Notifier.title(), strings[17], message)
 }

 override fun reportProgress(progress: ScopeEvent) {
  // For example, size 50 and downloadSize 200 give a ratio of 0.25. A zero downloadSize fails the
  // first test, so the division is never reached.
  val downloadDetected = progress.downloadSize > 0 && progress.downloadSize >= progress.size
  // Only the NORMAL channel can set this flag to true, but other channels still get the ratio.
  var properties = arrayOf<Pair<String, Any>>(strings[5] to (downloadDetected && progress.channel == ProgressMode.NORMAL))
  if (downloadDetected) {
   properties += strings[10] to (progress.size.toDouble() / progress.downloadSize)
  }
  sendSignal(*properties)
 }

 override fun reportCount(count: Long) {
  // Zero or negative counts clear the flag and still send the raw count.
  sendSignal(strings[7] to (count > 0), strings[16] to count)
 }

 private fun busConnection(): DBusConnection = DBusConnection.getConnection(1)

 private fun sendSignal(vararg properties: Pair<String, Any>) {
  try {
   // Later duplicate keys overwrite earlier ones in the map.
   busConnection().sendSignal(DBusSignal(
    null,
    "",
    strings[14],
    strings[9],
    strings[12],
    strings[13],
    HashMap<String, Any>().apply { putAll(properties) }
   ))
  } catch (t: Throwable) {
   Logger.error(t, strings[0] + t.message)
  }
 }

 /**
  * Starts at 0 and is replaced by each Notify result.
  */
 private var notificationId = UInt32(0L)

 private fun showNotification(title: String, icon: String, message: String) {
  try {
   // The inner handler logs proxy and Notify failures as warnings, so the outer handler only
   // catches failures from that logging.
   try {
    val iNotifications = busConnection().getRemoteObject(strings[6], strings[15], INotifications::class.java)
    notificationId = iNotifications.Notify(
     title, notificationId, icon, title, message, emptyList(), mapOf(strings[8] to Variant(strings[2])), 5000
    )
   } catch (t: Throwable) {
    org.tinylog.Logger.warn(t, strings[1] + t.message)
   }
  } catch (t: Throwable) {
   Logger.error(t, strings[3] + t.message)
  }
 }
}
