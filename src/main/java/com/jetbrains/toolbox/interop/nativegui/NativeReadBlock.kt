/*
 * Suspends until the pump's message channel yields a message and returns its payload; a closed or
 * failed channel gives null rather than throwing.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

internal class NativeReadBlock(private val pump: NativeMessagePump) : suspend (CoroutineScope) -> ByteArray? {
  override suspend fun invoke(scope: CoroutineScope): ByteArray? = read(scope)

  suspend fun read(coroutineHolder: CoroutineScope): ByteArray? {
    val msg = pump.getMessageChannel().receiveCatching().getOrNull()
    var payload: ByteArray? = null
    if (msg != null) {
      payload = msg.payload
    }
    return payload
  }
}
