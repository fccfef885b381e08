/*
 * Naming state of a tool's shell scripts, serializable with no defaults, so every property must be
 * present when decoding. ShellScriptsState is an alias for it, and ShellScriptsSerializer
 * delegates to its generated serializer.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The naming state of a tool's shell scripts. */
@Serializable
data class ShellScripts(
    val canCreate: Boolean,
    val hasAccount: Boolean,
    val accountId: String?,
    val name: String,
    val description: String,
    val usedNames: List<String>
)

typealias ShellScriptsState = ShellScripts

object ShellScriptsSerializer : KSerializer<ShellScripts> by ShellScripts.serializer()
