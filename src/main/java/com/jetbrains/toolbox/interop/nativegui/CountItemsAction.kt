package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationEvent
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.Notifier

internal class CountItemsAction(private val controller: Notifier, private val settings: ItemInstaller) : suspend (ApplicationEvent) -> Unit {
    override suspend fun invoke(scope: ApplicationEvent) = run(scope)

    suspend fun run(scope: ApplicationEvent) {
        controller.reportCount(settings.countItems())
    }
}
