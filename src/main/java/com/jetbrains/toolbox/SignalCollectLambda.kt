package com.jetbrains.toolbox

import c.a.Bv

/**
 * Registers a one-shot callback under a fresh id and hands it to the hub.
 */
internal class SignalCollectLambda(
    val hub: SignalHub,
    val block: suspend (Any?) -> Unit
) : suspend (Bv) -> Any? {

    override suspend fun invoke(scope: Bv): Any? {
        val callbackId = ClientRegistry.nextCallbackId(hub.owner)

        return hub.collect(SignalRemoveLambda(this, callbackId))
    }
}
