package com.jetbrains.toolbox

import java.io.File

/** A tool of a Windows IDE extension platform installed under the local application data: one wave and hive. */
data class ToolDescriptor(
    val path: File,
    val majorVersion: Int,
    val minorVersion: Int,
    val name: String,
    val hive: String,
    val wave: Int,
)
