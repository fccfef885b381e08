/*
 * Turns nullable selection results into view-model parts, returning null whenever the input is
 * null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FallbackInfo
import com.jetbrains.toolbox.model.UpdateRecord

/** Maps the results of a channel's selection to parts of its view model. */
object ModelMapper {
    /** A pending operation of the installation is shown as the channel's fallback. */
    fun pendingModel(pending: Any?): FallbackInfo? = pending?.let { FallbackInfo() }

    /**
     * A present item becomes an UpdateRecord wrapping its update.
     */
    fun updateModel(item: ChannelItem?): UpdateRecord? = item?.let { UpdateRecord(it.update) }
}
