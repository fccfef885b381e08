package com.jetbrains.toolbox

import c.a.b.CR

internal class FeedDownloadStartContinuation(
    private val loader: ToolLoader,
    private val options: Delayer,
    private val source: HttpDownloader,
    private val callback: Toggle
) {

    suspend fun invokeSuspend(item: NamedTarget): CR<NamedItemSnapshot> = loader.download(item, options, source, callback)
}
