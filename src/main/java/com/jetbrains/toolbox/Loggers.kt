/*
 * Exposes a single shared tinylog logger with a fixed tag for use across the program.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import org.tinylog.kotlin.TaggedLogger

/** The program's tagged loggers. */
object Loggers {
    val desktop: TaggedLogger = Logger.tag("")
}
