/*
 * Sends the caller's input, unchanged, as the body of a text response to the API's event channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.createTextResponse

internal suspend fun SelfApi.sendInput(input: String) {
  eventChannel().send(createTextResponse(strings[1], strings[0], input))
}

/**
 * Only entries 0 and 1 are read; file-private, so same-named tables elsewhere don't clash.
 */
private val strings = arrayOf(
  "\u002b\u0001\u075d", 
  "\u0605\u0772\u0756\u072e\u0772\t\u0005p\u0605\u072eu#", 
  "\u068b", 
  "\u07a4\u0762\u074d\u0726q\u0771\u0724\u0715\u000f\u07ad\u07a4\u0726|g"
)
