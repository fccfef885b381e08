package com.jetbrains.toolbox

import org.tinylog.b.VX

class LogOnlyUiApi : Notifier {
    override suspend fun notify(message: String) = VX.j.b(message)

    override fun reportCount(count: Long) = Unit

    override suspend fun notifyError(message: String) = VX.j.d(message)

    override fun reportProgress(progress: ScopeEvent) = Unit
}
