/*
 * Holds the state of one download. Its byte counter and termination flag are atomic objects held
 * in val fields, so every holder of the task shares the same instances across threads.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DownloadTask(
    val id: String,
    val startTickMs: Long,
    var installLocation: String,
    /**
     * downloaded bytes so far
     */
    val downloadedBytes: AtomicLong,
    /**
     * overall file size in bytes
     */
    var fileSizeBytes: Long,
    var progressMode: ProgressMode,
    var postDownloadMessage: String,
    var suspendContinuation: Boolean,
    val terminationToken: AtomicBoolean
)
