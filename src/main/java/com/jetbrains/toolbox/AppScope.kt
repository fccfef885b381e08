/*
 * Holds one application-wide coroutine scope on the default dispatcher under a supervisor job, so
 * one failing task does not cancel the others. launch and runAsync queue work; launchNow starts it
 * in the caller's thread.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The application's coroutine scope: background work that lives as long as the program. */
object AppScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The scope is never cancelled here, so a job runs until it finishes or is cancelled through
     * the returned Job.
     */
    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }

    fun runAsync(block: suspend () -> Unit): Job = launch(block)

    /** Starts [block] at once in the caller's thread, up to its first suspension. */
    internal fun launchNow(block: suspend () -> Unit): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
}

typealias BackgroundTasks = AppScope
