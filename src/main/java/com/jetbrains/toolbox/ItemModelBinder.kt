package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

class ItemModelBinder : ItemAction {
    override fun bindItem(
        item: ToolboxContext,
        model: AppSettings,
    ) {
        if (item.item.intellijPlatform != null) {
            model.setIntellijPlatform(JsonUtils.intellijPlatform())
        } else {
            model.setIntellijPlatform(null)
        }
    }

    override suspend fun bindItemSuspend(
        item: ToolboxContext,
        model: AppSettings,
    ) {
    }
}
