/*
 * Sends a text response with an empty body to the channel returned by eventChannel().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.createTextResponse

internal suspend fun SelfApi.sendEmptyRequest() {
  eventChannel().send(createTextResponse(strings[3], strings[1], ""))
}

/**
 * Only entries 1 and 3 are read here, and the table is private to this file.
 */
private val strings = arrayOf(
  "J\u07ad\u07ba\u076a\u0749\u075b/'", 
  "\u070e\u0767\u075aa\u0770r0tE\u070e", 
  "\u0435", 
  "\u000e\u0757\u0772\r\u07bb\u0749*$'*#'\$q"
)
