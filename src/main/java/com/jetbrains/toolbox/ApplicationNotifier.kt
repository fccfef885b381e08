/*
 * Reports its stored installation to a pipeline step handler as skipped.
 */
package com.jetbrains.toolbox

internal class ApplicationNotifier(private val item: ToolInstallation) {
    suspend fun PipelineStepHandler.notifyApplication() {
        onItemSkipped(this@ApplicationNotifier.item)
    }
}
