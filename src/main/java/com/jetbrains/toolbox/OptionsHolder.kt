package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SerialFlags
import kotlinx.serialization.Serializable

@Serializable
public data class OptionsHolder(
        public val options: SerialFlags
) : AppInfo()
