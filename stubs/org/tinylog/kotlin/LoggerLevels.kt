// Stand-in for the one-letter members of tinylog's Kotlin Logger (org.tinylog.kotlin.Logger): a = debug, b = info, c = warn, d = error.
package org.tinylog.kotlin

fun Logger.a(message: String?) = debug(message)
fun Logger.b(message: String?) = info(message)
fun Logger.c(exception: Throwable?) = warn(exception)
fun Logger.d(message: String?) = error(message)
