/*
 * An exception that pairs a message with an optional cause, which defaults to null.
 */
package com.jetbrains.toolbox

class WrappedException(message: String, cause: Throwable? = null)
    : Exception(message, cause)
