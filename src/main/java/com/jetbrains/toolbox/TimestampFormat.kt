/*
 * Gives out the program's DateTimeFormatter from FileUtils, fetched again on each access through
 * the getter.
 */
package com.jetbrains.toolbox

import java.time.format.DateTimeFormatter

/** The format of the timestamps in the settings file: the program's date format. */
object TimestampFormat {
    val instance: DateTimeFormatter get() = FileUtils.getDateFormatter
}
