/*
 * Requests status from the API, passing the third entry of this file's private string table.
 */
package com.jetbrains.toolbox

internal suspend fun SelfApi.sendStatus() {
  requestStatus(strings[2])
}

private val strings = arrayOf(
  "\u0740}\u0640\u0762\u075b\u06d9\u070e\u070e\u0760\u075b\u0621\nv\u0740\u0731`<", 
  "v\u0740\u0731`<", 
  "\u0740}\u0640\u0762\u075b\u06d9\u070e\u070e\u077d*"
)
