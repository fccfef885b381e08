package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
public data class ConfigNodeHolder(
        public val node: ConfigNode
) : AppInfo()

/** The payload of ConfigNodeHolder: the experimental section of the settings (SessionStateSerializer's value). */
typealias ConfigNode = com.jetbrains.toolbox.model.ExperimentalSettings
