/*
 * Three ways a task can show its progress, plus two other names for the same type.
 */
package com.jetbrains.toolbox

/** How a task shows its progress: with a known size, without one, or not at all. */
enum class ProgressMode { NORMAL, INDETERMINATE, HIDDEN }

typealias TaskVisibility = ProgressMode

typealias Visibility = ProgressMode
