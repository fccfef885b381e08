package com.jetbrains.toolbox

/**
 * Runs the block only if this callback id was still registered, removing it at the same time.
 */
internal class SignalRemoveLambda(
    private val collect: SignalCollectLambda,
    private val key: Int
) : suspend (Any?) -> Unit {

    override suspend fun invoke(value: Any?) {
        if (ClientRegistry.callbacks(collect.hub.owner).remove(key) != null) {
            collect.block(value)
        }
    }
}
