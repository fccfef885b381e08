/*
 * Throwable that must be built with a non-null message string.
 */
package com.jetbrains.toolbox

class MessageException(message: String) : Throwable(message)
