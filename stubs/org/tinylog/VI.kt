// Stand-in for the relocated tinylog static Logger: a(exception, message) logs a warning.
package org.tinylog

object VI {
    @JvmStatic fun a(exception: Throwable, message: String) = Logger.warn(exception, message)
}
