/*
 * Passes a settings pair to PairUpdater.update, with the first element as the old settings and the
 * second as the new. InitStateHandler wraps this as a suspend function object.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.PairUpdater
import com.jetbrains.toolbox.model.ToolboxSettings

internal class InitStateHandler(private val updater: PairUpdater) : suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {
    override suspend fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings>) = pairUpdateTask(pair, updater)
}

internal suspend fun pairUpdateTask(pair: Pair<ToolboxSettings, ToolboxSettings>, updater: PairUpdater) {
    val (old, new) = pair
    updater.update(old, new)
}
