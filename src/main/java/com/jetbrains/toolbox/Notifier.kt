/*
 * Declares suspending calls for plain and error messages, and non-suspending calls that report a
 * ReleaseInfo progress value and a Long count.
 */
package com.jetbrains.toolbox

/**
 * Desktop notifications and the launcher's progress and count badges; UiHandlerFactory picks the platform's form.
 */
interface Notifier {
    suspend fun notify(message: String)

    suspend fun notifyError(message: String)

    fun reportProgress(progress: ReleaseInfo)

    fun reportCount(count: Long)

    // title() and create(installer) are in UiHandlerFactory.kt, beside the choice they hand on to
    companion object
}
