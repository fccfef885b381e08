package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.PairUpdater
import com.jetbrains.toolbox.model.ToolboxSettings

internal suspend fun pairUpdateTask(pair: Pair<ToolboxSettings, ToolboxSettings>, updater: PairUpdater) {
    val (old, new) = pair
    updater.update(old, new)
}
