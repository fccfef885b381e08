package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** A project of the project list as the usage statistics and the product catalogue report it. */
@Serializable
data class ProjectEntry(val project: Project) {
    /** Whether the project is a favourite, and the workspace it belongs to (empty when none). */
    @Serializable
    data class Project(val isFavorite: Boolean = false, val workspace: String = "")
}
