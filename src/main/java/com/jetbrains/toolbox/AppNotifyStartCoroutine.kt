/*
 * Hands the context to the receiver step's onItemCompleted callback and returns its result.
 */
package com.jetbrains.toolbox

suspend fun PipelineStepHandler.AppNotifyStartCoroutine(target: ToolboxContext) = onItemCompleted(target)
