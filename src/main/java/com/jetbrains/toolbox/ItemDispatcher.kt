package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.FeedItem

import org.tinylog.b.VX

class ItemDispatcher(
    private val scope: AppContext,
    private val action: suspend (state: FeedItem, item: Item) -> Unit
) : PipelineStepHandler() {

    override val displayName: String
        get() = ""

    override suspend fun onItemFailed(item: ToolInstallation) {
        val marker = SessionInfo.current()
        val state = item.item
        val record = state.envelope()?.item ?: return

        for (other in scope.installations()) {
            if (other.name == item.name && other.channelName != item.channelName && !other.isDetected) {
                VX.j.b("" + item.name);
                return;
            }
            if (marker == null) {
                break;
            }
        }

        VX.j.b("" + item.name + "");
        action(state, record);
    }
}
