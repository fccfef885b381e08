/*
 * Reports its stored installation to a pipeline step handler as added.
 */
package com.jetbrains.toolbox

internal class ApplicationUpdater(private val item: ToolInstallation) {
    suspend fun PipelineStepHandler.notifyApplication() {
        onItemAdded(this@ApplicationUpdater.item)
    }
}
