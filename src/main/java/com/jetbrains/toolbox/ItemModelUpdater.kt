package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ShellScriptsState

// Fills the naming state of an item's settings model.
class ItemModelUpdater(
    // Store that provides the selected account.
    private val settingsStore: SettingsStore,
    // ItemLabelResolver is object that can create labels for app items.
    private val labeler: ItemLabelResolver
) : ItemAction {
    override fun populate(
        // Application object for which the labels are built
        model: ToolInstallation,
        // Settings model which will be configured.
        target: AppSettings
    ) {
        // The shell scripts folder, if the scripts are enabled
        val shellScriptsPath = settingsStore.getShellScriptsPath()
        // Apply state to the app item.
        target.shellScripts = (
            ShellScriptsState(
                // Whether a name can be constructed for the app item.
                model.isNotDetected && model.item.config != null,
                // Whether the scripts are enabled, and their folder.
                shellScriptsPath != null,
                shellScriptsPath,
                // Build labels for the displayed item.
                labeler.buildPrefixedName(model) ?: "",
                labeler.describe(model) ?: "",
                // Names already used by other app items.
                labeler.groupByName(model).keys.toList()
            )
        )
    }

    // Suspendable counterpart of populate; it does nothing.
    override suspend fun populateAsync(target: ToolInstallation, model: AppSettings) {
    }
}
