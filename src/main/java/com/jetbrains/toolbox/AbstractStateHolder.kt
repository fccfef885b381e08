/*
 * Subclasses supply updateModel and refresh; this base keeps the current items and hands readers
 * its private event channel as a read-only flow.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class AbstractStateHolder {
    private val events = EventChannel<Event>()
    protected val eventsChannel: EventChannel<Event>
        get() = events

    abstract fun updateModel(itemModel: ItemModel)

    abstract fun refresh()

    protected val currentItems = AtomicReference<List<ToolItem>>(emptyList())
    val items: List<ToolItem>
        get() = currentItems.get()

    val stateFlow: StateFlow<Event>
        get() = eventsChannel.asReadOnly()
}
