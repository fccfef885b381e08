package com.jetbrains.toolbox

/** How a task shows its progress: with a known size, without one, or not at all. */
enum class DownloadSource { NORMAL, INDETERMINATE, HIDDEN }

typealias ProgressMode = DownloadSource

typealias TaskVisibility = DownloadSource

typealias Visibility = DownloadSource
