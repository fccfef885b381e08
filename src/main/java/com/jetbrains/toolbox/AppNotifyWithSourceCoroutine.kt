/*
 * Calls the step's onItemChanged with the target and whatever the selection's getCurrent returns
 * at call time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedSelection

suspend fun PipelineStepHandler.AppNotifyWithSourceCoroutine(target: ToolboxContext, source: FeedSelection) = onItemChanged(target,  source.getCurrent())
