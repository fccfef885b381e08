// Stand-in for the relocated tinylog Kotlin logger (org.tinylog.kotlin.Logger): a = debug, b = info, c = warn, d = error.
package org.tinylog.b

import org.tinylog.kotlin.Logger

object VX {
    @JvmField val j = VX

    fun a(message: String?) = Logger.debug(message)
    fun a(exception: Throwable) = Logger.debug(exception)
    fun a(exception: Throwable, message: String) = Logger.debug(exception, message)
    fun b(message: String?) = Logger.info(message)
    fun b(exception: Throwable) = Logger.info(exception)
    fun b(exception: Throwable, message: String) = Logger.info(exception, message)
    fun c(message: String?) = Logger.warn(message)
    fun c(exception: Throwable) = Logger.warn(exception)
    fun c(exception: Throwable, message: String) = Logger.warn(exception, message)
    fun d(message: String?) = Logger.error(message)
    fun d(exception: Throwable) = Logger.error(exception)
    fun d(exception: Throwable, message: String) = Logger.error(exception, message)
}
