/*
 * Fallback Notifier that writes messages and errors to the tinylog Logger and ignores count and
 * progress reports.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LogOnlyUiApi : Notifier {
    override suspend fun notify(message: String) = Logger.info(message)

    override fun reportCount(count: Long) = Unit

    override suspend fun notifyError(message: String) = Logger.error(message)

    override fun reportProgress(progress: ScopeEvent) = Unit
}
