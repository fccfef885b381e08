/*
 * Builds a copy of a FeedItem in which only iconDataUrl is passed through
 * DataUrlCache.decodeDataUrl. Every other argument is copied unchanged, in the constructor's
 * positional order, so any new FeedItem field needs adding here too.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlCache

object FeedItemConverter {
    fun convert(item: FeedItem): FeedItem {
        return FeedItem(
            item.id,
            item.name,
            item.status,
            item.description,
            item.order,
            item.vendor,
            item.type,
            DataUrlCache.decodeDataUrl(item.iconDataUrl),
            item.version,
            item.build,
            item.buildInfo,
            item.url,
            item.buildVersion,
            item.htmlPayload,
            item.platform,
            item.license,
            item.fileSetting,
            item.config,
            item.installArguments
        )
    }
}
