package com.jetbrains.toolbox

/** What an update filter makes of a build. */
enum class FilterResult { ACCEPTED, DECLINED, SKIPPED }
