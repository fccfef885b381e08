/*
 * Holds a refresh's results in private fields that are given out only through the getters. The
 * lists are returned as the same instances that were passed in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry

/** What a refresh found: the channels with an update, the local installations and the projects. */
class UpdateSummary(
    private val updates: Int,
    private val locals: List<LocalEntry>,
    private val projects: List<ProjectEntry>,
) {
    fun updateCount(): Int = updates

    fun localEntries(): List<LocalEntry> = locals

    fun projectEntries(): List<ProjectEntry> = projects
}
