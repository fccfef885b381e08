/*
 * Holds three fixed values describing an IDE's recent-projects file, each returned unchanged by
 * its accessor. keepSingle defaults to false.
 */
package com.jetbrains.toolbox.model

/**
 * Where an IDE keeps its recent projects: the settings file that lists them, the name pattern of the IDE's
 * settings directories, and whether a list of a single project is kept.
 */
class ScanConfig(private val fileName: String, private val namePattern: String, private val keepSingle: Boolean = false) {
    fun configFileName() = fileName

    fun dirNamePattern() = namePattern

    fun keepSingleResult() = keepSingle
}
