package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class StringPair(val first: String, val second: String = "")
