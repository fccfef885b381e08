/*
 * When an item fails, runs the given action with its feed state and envelope item, unless another
 * installation has the same name on a different channel and is not detected. Items without an
 * envelope item are skipped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.FeedItem

import org.tinylog.kotlin.Logger

class ItemDispatcher(
    private val appContext: AppContext,
    private val action: suspend (state: FeedItem, item: Item) -> Unit
) : PipelineStepHandler() {

    override val displayName: String
        get() = ""

    override suspend fun onItemFailed(item: ToolInstallation) {
        val marker = SessionInfo.current()
        val state = item.item
        val record = state.envelope()?.item ?: return

        for (other in appContext.installations()) {
            if (other.name == item.name && other.channelName != item.channelName && !other.isDetected) {
                Logger.info("" + item.name);
                return;
            }
            // With no current session, only the first installation is checked.
            if (marker == null) {
                break;
            }
        }

        Logger.info("" + item.name + "");
        action(state, record);
    }
}
