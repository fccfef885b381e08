/*
 * Recursively deletes the directory of a ToolInstallState, but only when it exists, is a directory
 * and lists at least one entry.
 */
package com.jetbrains.toolbox

public class DirectoryCleaner private constructor() {
    fun clearDirectory(channel: ToolInstallState) {
        val root = channel.file
        if (!root.exists()) return

        if (root.isDirectory) {
            val children = root.list()
            // A null listing from File.list or an empty directory leaves the root untouched.
            if (children == null || children.isEmpty()) {
                return
            }

            FileUtils.deleteRecursively(root)
        }
    }
}
