/*
 * Hands the context to the receiver step's onItemFailed callback and returns that callback's
 * result.
 */
package com.jetbrains.toolbox

suspend fun PipelineStepHandler.AppNotifyStopCoroutine(target: ToolboxContext) = onItemFailed(target)
