package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

/**
 * Registers a one-shot callback under a fresh id and hands it to the hub.
 */
internal class SignalCollectLambda(
    val hub: SignalHub,
    val block: suspend (Any?) -> Unit
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val callbackId = ClientRegistry.nextCallbackId(hub.owner)

        return hub.collect(SignalRemoveLambda(this, callbackId))
    }
}
