package com.jetbrains.toolbox

import java.util.function.BiFunction

// This compute item list operation will either create a new list or add the item to the existing list.
internal class ItemListAdder(
    // The item to be added to the list.
    private val item: ToolInstallation
) : BiFunction<String, List<ToolInstallation>?, List<ToolInstallation>?> {
    // The apply method dictates how the item is added to the list.
    // This method will be called during the compute operation
    override fun apply(
        // The name the items are grouped by.
        key: String,
        // The list already stored for the name, if any.
        list: List<ToolInstallation>?
    ): List<ToolInstallation>? {
        var list = list
        // If there is a list, return a copy with the item added.
        if (list != null) {
            list = list + item
            if (list != null) {
                return list
            }
        }
        return listOf(item)
    }
}
