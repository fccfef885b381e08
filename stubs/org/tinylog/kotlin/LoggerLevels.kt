// Stand-in for the one-letter members of tinylog's Kotlin Logger (org.tinylog.kotlin.Logger): b = info, d = error.
package org.tinylog.kotlin

fun Logger.b(message: String?) = info(message)
fun Logger.d(message: String?) = error(message)
