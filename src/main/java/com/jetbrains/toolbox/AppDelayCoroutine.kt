/*
 * Delegates to the given ProgressReporter's update call and returns its result unchanged.
 */
package com.jetbrains.toolbox

suspend fun AppDelayCoroutine(delayProvider: ProgressReporter) = delayProvider.update()
