/*
 * Function object that returns a process's standard output stream, from Process.inputStream.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessInputStreamGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream = process.inputStream
}
