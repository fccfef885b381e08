/*
 * Binds a loader to a Delayer, HttpDownloader and Toggle, then forwards each target to download
 * and returns the resulting snapshot flow.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class FeedDownloadStartContinuation(
    private val loader: ToolLoader,
    private val options: Delayer,
    private val source: HttpDownloader,
    private val callback: Toggle
) {

    suspend fun invokeSuspend(item: NamedTarget): Flow<NamedItemSnapshot> = loader.download(item, options, source, callback)
}
