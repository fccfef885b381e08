/*
 * Copies the platform of the context's item into the settings model, setting it to null when the
 * item has none.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

class ItemModelBinder : ItemAction {
    override fun populate(
        item: ToolboxContext,
        model: AppSettings,
    ) {
        if (item.item.platform != null) {
            model.intellijPlatform = item.item.platform
        } else {
            model.intellijPlatform = null
        }
    }

    /**
     * Leaves the model unchanged.
     */
    override suspend fun populateAsync(
        item: ToolboxContext,
        model: AppSettings,
    ) {
    }
}
