package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
public data class ServerEndpoint(
        public val name: String,
        public val url: String,
        public val version: String,
        public val platform: String,
        public val arch: String,
        public val checksum: String
) : AppInfo()
