package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.SerialFlags

import org.tinylog.b.VX

class ItemDispatcher(
    private val scope: AppContext,
    private val action: suspend (state: SerialFlags, item: Item) -> Unit
) : PipelineStepHandler() {

    override fun getDisplayName(): String {
        return __("âşĞ\u0016Æ’Ë—n\u0002\u0005fË·\u0006Â®Â>Ã¾Xã–Â')f6\u0005.SÃ°Â½Ã‰Æ‘Ã­3ikdÃ‹@Ã½\r?/Rà¼˜\u0000");
    }

    override suspend fun onItemFailed(item: ToolInstallation) {
        val marker = SessionInfo.current()
        val state = item.item
        val record = state.envelope()?.item ?: return

        for (other in scope.installations()) {
            if (other.name == item.name && other.channelName != item.channelName && !other.isDetected) {
                VX.j.b(__("Â—n\u0018h/Ã¿å¼%\u0003\u0019\u0013c\\\u0016mJÃ¸a9U\u001F3w$\u0001-%GhVKÂ&FäŒªÃ°[Ã \u0004Dl0¥ÇŠH\u0019Ã“7š¼x\u0011\u00031h\u0015i!\u001A^msÅ–èĞ…Ã’-hÃ´!sD\u000E-a'\u0006\u0007;&NbH") + item.name);
                return;
            }
            if (marker == null) {
                break;
            }
        }

        VX.j.b(__("šk\u0012=Ã•~å¯ƒ\u0018Lc}ç§š\u000ECZç¿…Ã¢Ã—l) kVÃ‘*hT") + item.name + __(""));
        action(state, record);
    }
}
