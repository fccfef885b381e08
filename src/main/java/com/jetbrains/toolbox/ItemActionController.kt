/*
 * Turns tool lifecycle events into entries in a per-channel history taken from the Environment
 * store. Each call looks up the history by the item's channel and records one action, except
 * uninstall, which drops that channel's whole history.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ActionType

/**
 * Records install, uninstall, update and rollback actions in the version history of the item's channel.
 */
class ItemActionController(private val service: SettingsRepository, val store: Environment) {

    fun install(item: ToolInstallation) {
        val history = store.history(item.channel)

        history.record(item, ActionType.Install)
    }

    fun uninstall(item: ToolInstallation) {
        val channelId = item.channel

        store.removeHistory(channelId)
    }

    fun update(newActiveItem: ToolInstallation) {
        val history = store.history(newActiveItem.channel)

        history.record(newActiveItem, ActionType.Update)
    }

    fun rollback(rollbackFrom: ToolInstallation, rollbackTo: ToolInstallation, instant: Boolean = true) {
        val history = store.history(rollbackTo.channel)
        // instant defaults to true, so callers that omit it record Rollback, while false records
        // Downgrade.
        val action = if (instant) {
            ActionType.Rollback
        } else {
            ActionType.Downgrade
        }

        history.record(rollbackTo, action)
    }
}
