/*
 * Helpers for the installer: a coroutine body that builds an AppDelayCoroutine for each task in
 * the owner's app state, a setter that writes a build into an ApplicationInfo, and a wrapper that
 * marks a file executable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Shows the progress of each running task of [owner] again. */
internal class BlockingRunCoroutine(private val continuation: Any?, private val owner: CoroutineRunTask) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This only constructs one AppDelayCoroutine per task, so any effect comes from
        // construction; nothing here launches or keeps them.
        owner.appState.tasks().forEach { AppDelayCoroutine(it) }
    }
}

/** Stores the build whose installer was run last in a channel's settings. */
class ActiveBuildSetter(private val activeBuild: String) : (ApplicationInfo) -> Unit {
    override fun invoke(applicationInfo: ApplicationInfo) {
        // An empty build clears the stored value to null instead of storing an empty string.
        applicationInfo.activeBuild = activeBuild.ifEmpty { null }
    }
}

class ExecutablePermissionSetter {
    /**
     * Passing false for ownerOnly makes the file executable for every user. The result is false
     * when the permission can't be changed.
     */
    fun makeExecutable(file: File): Boolean = file.setExecutable(true, false)
}

typealias ProcessHelper = CommandExecutor
