/*
 * Result record naming an entry with an optional status and cause; reason just returns name, and
 * both aliases reuse the same type for failures.
 */
package com.jetbrains.toolbox

public data class FileEntry(
    public val name: String,
    public val uri: Boolean = false,
    public val status: String? = null,
    public val cause: String? = null,
) : ActionResult() {
    val reason: String get() = name
}

typealias DownloadFailure = FileEntry

typealias RequestFailure = FileEntry
