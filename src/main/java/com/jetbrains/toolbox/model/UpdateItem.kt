/*
 * Describes one updatable item as a kotlinx.serialization record, bundling its feed entry, paths,
 * settings, channel, options and update records (rollback, default, skipped) so it can be encoded
 * and decoded as one object.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateItem(
  val name: String,
  @SerialName("feed_item")
  private val feedItem: FeedItem,
  val enabled: Boolean = true,
  val fallback: FallbackInfo? = null,
  @SerialName("display_path")
  val displayPath: String,
  @SerialName("full_path")
  val fullPath: String,
  val visible: Boolean,
  val selected: Boolean,
  @SerialName("buy_url")
  val buyUrl: String,
  @SerialName("settings_model")
  val settingsModel: AppSettings,
  val pinned: Boolean,
  val beta: Boolean,
  val locked: Boolean,
  val extraData: ApplicationInfo?,
  @SerialName("channel")
  val channel: String,
  val options: Options,
  @SerialName("instant_rollback")
  val instantRollback: UpdateRecord?,
  @SerialName("default_update")
  val defaultUpdate: UpdateRecord?,
  @SerialName("skipped_update")
  val skippedUpdate: UpdateRecord?,
  val updateState: FeedItem?,
  @SerialName("skipped_after_last_update")
  val skippedAfterLastUpdate: List<SkippedUpdate>,
  val productInfo: UpdateOptions,
  @SerialName("default_open_item")
  val defaultOpenItem: FeedItemData?,
  @SerialName("open_items")
  val openItems: List<FeedItemData>,
  @SerialName("custom_open_items")
  val customOpenItems: Map<String, FeedItemData>
)
