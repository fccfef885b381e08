/*
 * The model of the installed tools' channels, and the holder that swaps in each newly built model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedSelection

/** The channels of the installed tools, as the UI and the scheduler see them. */
class ItemModel(val items: List<FeedSelection> = emptyList()) {
    /**
     * items, entries and getEntries all return the same list.
     */
    fun items(): List<FeedSelection> = items

    fun entries(): List<FeedSelection> = items

    fun getEntries(): List<FeedSelection> = items
}

/** Holds the current model of the installed tools. */
class EventSink {
    /**
     * Volatile so that a model published by one thread is seen by readers on others.
     */
    @Volatile
    private var model = ItemModel()

    fun state(): ItemModel = model

    fun getState(): ItemModel = model

    /**
     * The old model is replaced whole, never edited, so a reader keeps a consistent snapshot.
     */
    fun publish(model: ItemModel) {
        this.model = model
    }
}
