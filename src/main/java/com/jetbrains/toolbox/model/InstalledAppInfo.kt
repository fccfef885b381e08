package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** What an install found outside the tools directory says of itself: its name, label and the feed manifest it belongs to. */
@Serializable
data class InstalledAppInfo(
    val name: String,
    val label: String,
    val manifestKey: String,
    val embeddedFileName: String? = null,
)
