/*
 * Wraps one FeedItem as a serializable update record. The aliases give existing view-model types
 * the names other code uses. ChannelSerializer delegates to UpdateItem's generated serializer, so
 * Channel and FeedSelectionModel share one format.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A build shown as a rollback, update or skipped update. */
@Serializable
data class UpdateRecord(val update: FeedItem)

/**
 * Alias only; UpdateModel and UpdateRecord are the same type.
 */
typealias UpdateModel = UpdateRecord

/** The tool-list view model of one channel, as FeedSelection builds it. */
typealias FeedSelectionModel = UpdateItem

/** An open item of a channel and how FeedSelection names it. */
typealias FeedEntry = FeedItemData

/** A channel of the product catalogue: its view model. */
object ChannelSerializer : KSerializer<UpdateItem> by UpdateItem.serializer()
typealias Channel = UpdateItem
