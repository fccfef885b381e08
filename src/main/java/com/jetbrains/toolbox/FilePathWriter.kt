/*
 * Sets or removes one vmoptions property, whose name comes from a private table, pointing it at a
 * tool's configuration directory; FilePathWriter writes the property and KeyRemover removes the
 * same key.
 */
package com.jetbrains.toolbox

import java.io.File

// The name of the property is one of the hidden strings, empty in this build
private val strings: Array<String> = Array(1) { "" }

/** Points a tool's vmoptions at [dir], the tool's own copy of its configuration (VmoptionsManager). */
class FilePathWriter(private val dir: File) : (VmoptionsFile) -> Unit {
    /**
     * The directory path is normalized by VmOptionsPatcher before it is stored.
     */
    override fun invoke(options: VmoptionsFile) = options.setProperty(strings[0], VmOptionsPatcher.normalizePath(dir))
}

/** Removes what [FilePathWriter] writes. */
object KeyRemover : (VmoptionsFile) -> Unit {
    override fun invoke(options: VmoptionsFile) = options.removeProperty(strings[0])
}
