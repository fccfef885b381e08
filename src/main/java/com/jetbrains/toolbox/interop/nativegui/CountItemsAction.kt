/*
 * Suspending handler that ignores what the event holds, asks the item installer for its count and
 * hands that number to the notifier's count report.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationEvent
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.Notifier

internal class CountItemsAction(private val notifier: Notifier, private val itemInstaller: ItemInstaller) : suspend (ApplicationEvent) -> Unit {
    override suspend fun invoke(event: ApplicationEvent) = run(event)

    suspend fun run(event: ApplicationEvent) {
        notifier.reportCount(itemInstaller.countItems())
    }
}
