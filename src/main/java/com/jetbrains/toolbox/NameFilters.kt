/*
 * Provides java.io.FileFilter implementations that test name prefixes, suffixes and directories,
 * plus a function object that gathers entry paths into a set owned by the caller.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/** Accepts entries whose name starts with [prefix]. */
class PrefixFileFilter(private val prefix: String) : FileFilter {
    override fun accept(pathname: File) = pathname.name.startsWith(prefix)
}

/** Accepts entries whose name ends with [suffix]. */
class SuffixFileFilter(private val suffix: String) : FileFilter {
    override fun accept(pathname: File) = pathname.name.endsWith(suffix)
}

/** Accepts directories whose name starts with [pattern]. */
class NamePatternDirectoryFilter(private val pattern: String) : FileFilter {
    /**
     * Non-directories are rejected before the name is checked.
     */
    override fun accept(pathname: File) = pathname.isDirectory && pathname.name.startsWith(pattern)
}

/** Accepts directories. */
class DirectoryFilter private constructor() : FileFilter {
    override fun accept(pathname: File) = pathname.isDirectory

    companion object {
        /**
         * Single shared instance; the private constructor means callers must use it.
         */
        val instance = DirectoryFilter()
    }
}

/** Collects the path of each entry it is handed into [result]. */
class HostCollector(private val result: MutableSet<String>) : (File) -> Unit {
    override fun invoke(entry: File) {
        // Because a set is used, the same path handed in twice is stored once.
        result.add(entry.path)
    }
}
