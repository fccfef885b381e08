/*
 * Wraps FileCopier.directorySize as a Function for computeIfAbsent, measuring the constructor path
 * and ignoring the key passed to apply.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileSizeFunction<T, R>(private val path: String) : Function<String, Long> {

    override fun apply(path: String): Long {
        return FileCopier.directorySize(File(this.path))
    }
}
