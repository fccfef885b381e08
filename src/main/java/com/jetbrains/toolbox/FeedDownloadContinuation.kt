package com.jetbrains.toolbox

import c.a.b.CR

internal class FeedDownloadContinuation(
    private val owner: ToolLoader,
    private val options: Delayer,
    private val source: HttpDownloader,
    private val callback: Toggle
) {

    suspend fun invokeSuspend(item: NamedTarget): CR<NamedItemSnapshot> = owner.download(item, options, source, callback)

}
