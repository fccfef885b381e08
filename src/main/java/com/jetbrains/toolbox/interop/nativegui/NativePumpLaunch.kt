/*
 * Runs one incoming request as a suspend block. It fetches the pump's message channel and toolbox
 * handle, then hands both, with the request, to DbusRequestHandler.handleRequest. Any Throwable, a
 * null handle included, is caught and logged with an entry from a companion string table that is
 * filled once when the class loads.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ToolboxHandle
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger
import protocol.ToolboxMessage

internal class NativePumpLaunch(val pump: NativeMessagePump, val request: ToolboxMessage) : suspend (CoroutineScope) -> Unit {
  /**
   * Lets an instance stand wherever a suspend (CoroutineScope) -> Unit is expected; run never
   * reads the scope.
   */
  override suspend fun invoke(scope: CoroutineScope) = run(scope)

  suspend fun run(coroutineHolder: CoroutineScope) {
    var toolbox: ToolboxHandle? = null
    try {
      val sendChannel = pump.getMessageChannel()
      toolbox = pump.getToolboxHandle()
      // The !! turns a null handle into a NullPointerException, which the catch logs rather than
      // rethrows.
      DbusRequestHandler.handleRequest(sendChannel, request, toolbox!!)
    } catch (t: Throwable) {
      Logger.error(t, strings[3]!!)
    }
  }

  companion object {
    /**
     * Four slots filled in order by the init block; only slot 3 is read here.
     */
    private val strings = arrayOfNulls<String>(4)

    // Decodes the string table from two encoded sources, each split into length-prefixed segments.
    init {
      var index = 0
      var source = ""
      var length = source.length
      var segmentLength = 47
      var position = -1
      var key = 102
      var lastSource = false
      while (true) {
        position++
        if (source.isEmpty()) { strings.fill(""); break }
        strings[index++] = decode(key, toChars(source.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < length) {
          // The char right after each segment gives the next segment's length.
          segmentLength = source[position].code
          continue
        }
        if (lastSource) {
          break
        }
        // The first source is used up, so restart on the second with its own first length and key;
        // lastSource ends the loop next time.
        source = ""
        length = source.length
        segmentLength = 10
        position = -1
        key = 93
        lastSource = true
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char segment gets an extra xor with 0x6b before decode.
        chars[0] = (chars[0].code xor 0x6b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 6
          1 -> 50
          2 -> 34
          3 -> 44
          4 -> 26
          5 -> 59
          else -> 107
        }
        // Each char is xored with key xor a mask picked by i % 7, so the masks repeat every seven
        // chars.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
