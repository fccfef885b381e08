/*
 * Provides a base for handlers that hook into install stages and item lifecycle events. Every hook
 * has a default that does nothing, or that returns its input unchanged. Subclasses override only
 * what they need, and must supply displayName.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.InstallCommand
import com.jetbrains.toolbox.model.InstallStep
import java.io.File

abstract class PipelineStepHandler {
    /**
     * The prepare hooks return the step or command to use, so an override can substitute a
     * replacement.
     */
    open fun prepareStep(stage: Stage, item: ToolInstallation, step: InstallStep, tempDir: File): InstallStep = step
    open fun prepareCommand(stage: Stage, item: ToolInstallation, step: InstallStep, command: InstallCommand, tempDir: File): InstallCommand = command
    /**
     * The finish hooks return nothing and can only act on side effects.
     */
    open fun finishCommand(stage: Stage, item: ToolInstallation, step: InstallStep, command: InstallCommand, tempDir: File) {}
    open fun finishStep(stage: Stage, item: ToolInstallation, step: InstallStep, tempDir: File) {}

    // Workflow callbacks
    open suspend fun onItemAdded(item: ToolInstallation) {}
    open suspend fun onItemChanged(item: ToolInstallation, previous: ToolInstallation) {}
    open suspend fun onItemRemoved(item: ToolInstallation) {}
    open suspend fun onItemCompleted(item: ToolInstallation) {}
    open suspend fun onItemFailed(item: ToolInstallation) {}
    open suspend fun onItemSkipped(item: ToolInstallation) {}

    open fun onImageFeedItem(baseImageFeedItem: BaseImageItem) {}

    abstract val displayName: String
}
