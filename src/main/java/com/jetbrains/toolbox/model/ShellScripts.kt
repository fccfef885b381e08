package com.jetbrains.toolbox.model

import c.b.Ft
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

object ShellScriptsSerializer : Ft.Of<ShellScripts>(ShellScripts.serializer())
