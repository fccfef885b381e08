/*
 * Pairs an entity name and record identifier with an item snapshot.
 */
package com.jetbrains.toolbox

/**
 * Generated equality compares all three fields, and ItemSnapshot's own generated equality compares
 * the details.
 */
data class NamedItemSnapshot(
    val entityName: String,
    val recordId: String,
    val details: ItemSnapshot,
)
