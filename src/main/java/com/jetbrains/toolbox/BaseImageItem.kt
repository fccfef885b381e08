/*
 * Describes a tool build on disk by its feed item and its directory; info, file and getDirectory
 * give the same two values under other names.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

/** A build of a tool on disk: its feed item and the directory that holds it. */
interface BaseImageItem {
    val item: FeedItem
    val appDir: File

    val info: FeedItem
        get() = item

    val file: File
        get() = appDir

    fun getDirectory(): File = appDir
}

/** The same build on disk under the name FilePaths uses. */
typealias ItemBase = BaseImageItem
