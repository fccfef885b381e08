/*
 * Forwards both contexts to the receiver step's onItemChanged callback, keeping their order.
 */
package com.jetbrains.toolbox

suspend fun PipelineStepHandler.AppNotifyPairCoroutine(target: ToolboxContext, secondTarget: ToolboxContext) = onItemChanged(target, secondTarget)
