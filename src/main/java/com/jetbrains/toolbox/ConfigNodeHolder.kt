package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
public data class ConfigNodeHolder(
        public val node: ConfigNode
) : AppInfo()
