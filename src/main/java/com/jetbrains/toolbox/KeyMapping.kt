/*
 * This mapping is always empty, so a version key has no display name.
 */
package com.jetbrains.toolbox

/**
 * The names the Windows IDE's registry version keys are shown by. None is known here, so the scanner shows the
 * version key itself.
 */
object KeyMapping {
    fun getMappings(): Map<String, String> = emptyMap()
}
