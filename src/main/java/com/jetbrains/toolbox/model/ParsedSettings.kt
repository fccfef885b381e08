package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/** The statistics whitelist document: a rule set per application and version range. */
@Serializable
data class ParsedSettings(val items: List<ProfileConfig> = emptyList(), val defaultFilter: RuleSet? = null)
