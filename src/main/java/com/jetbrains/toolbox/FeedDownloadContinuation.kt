/*
 * Holds a ToolLoader and fixed download settings, so one suspend call passes a target to download
 * and returns its snapshot flow.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class FeedDownloadContinuation(
    private val owner: ToolLoader,
    private val options: Delayer,
    private val source: HttpDownloader,
    private val callback: Toggle
) {

    suspend fun invokeSuspend(item: NamedTarget): Flow<NamedItemSnapshot> = owner.download(item, options, source, callback)

}
