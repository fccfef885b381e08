package com.jetbrains.toolbox

suspend fun ItemInstaller.AppRunAllCoroutine(target: ToolboxContext) = forEachListener(NotifyApplicationWithStateCoroutine(target))

// Tells a step that an installation appeared with its state.
class NotifyApplicationWithStateCoroutine(private val target: ToolboxContext) : suspend (PipelineStepHandler) -> Unit {
    override suspend fun invoke(step: PipelineStepHandler) = step.onItemAdded(target)
}
