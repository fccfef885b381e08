/*
 * Maps a File to its bare name, leaving out any parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

private object FileNameMapper : Function1<File, CharSequence> {
    override operator fun invoke(file: File): CharSequence = file.name
}
