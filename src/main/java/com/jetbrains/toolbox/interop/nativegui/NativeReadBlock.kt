package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

private class NativeReadBlock(private val pump: NativeMessagePump) {
  suspend fun read(coroutineHolder: CoroutineScope): ByteArray? {
    val msg = pump.getMessageChannel().d()
    var payload: ByteArray? = null
    if (msg != null) {
      payload = msg.getPayload()
    }
    return payload
  }
}
