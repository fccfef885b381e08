/*
 * Builds a ToolInstallState from the four values fixed at construction and ignores the File given
 * to apply, so every call passes the same arguments, with the last flag false.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelFactory(private val config: Boolean, private val installPath: File, private val platformName: String, private val build: String) : Function<File, ToolInstallState> {
    public override fun apply(t: File): ToolInstallState =
        ToolInstallState(
            config,
            installPath,
            platformName,
            build,
            false,
        )
}
