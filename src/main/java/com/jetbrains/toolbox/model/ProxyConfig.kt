package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** The proxy as the UI edits it: the port as text, the password only marked as present. */
@Serializable
data class ProxyConfig(
    val mode: ProxyMode,
    val host: String,
    val exclusions: String,
    val port: String,
    val auth: ProxyAuth
)

/** The selected account section of the settings (`jetbrains_account`). */
typealias AccountSelection = Label
