package com.jetbrains.toolbox.interop.nativegui

internal class NativeMessage(val payload: ByteArray)
