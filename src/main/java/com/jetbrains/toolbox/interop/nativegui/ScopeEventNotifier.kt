package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.ReleaseInfo

internal class ScopeEventNotifier(private val controller: Notifier) {
    suspend fun run(event: ReleaseInfo) {
        controller.publish(event)
    }
}
