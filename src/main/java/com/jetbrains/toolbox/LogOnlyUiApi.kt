package com.jetbrains.toolbox

import org.tinylog.b.VX

class LogOnlyUiApi : Notifier {
    override suspend fun logInfo(message: String) = VX.j.b(message)

    override fun reportCount(count: Long) = Unit

    override suspend fun logDebug(message: String) = VX.j.d(message)

    override fun reportProgress(progress: ScopeEvent) = Unit
}
