package com.jetbrains.toolbox

/** The API the message pump hands the host's requests to. */
typealias ToolboxHandle = SelfApi
