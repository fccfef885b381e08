/*
 * Implements the program's publish-subscribe stream on a MutableSharedFlow with an unbounded
 * buffer, along with aliases and a registry of clients. The flow has no replay, so a subscriber
 * added later misses values sent before it. subscribe starts collecting in the caller's thread, so
 * a subscription made before a send receives it. ClientRegistry adds set semantics, and its
 * companion hands out callback ids that are unique across the process.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The event stream the services publish on and subscribe to. Every value sent reaches each subscriber, in the order
 * it was sent; sending never blocks. The read-only views the services hand out are the channel itself.
 */
open class EventChannel<T> {
    /**
     * The unbounded extra buffer means tryEmit never has to wait for slow collectors.
     */
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = Int.MAX_VALUE)

    fun send(value: T) {
        flow.tryEmit(value)
    }

    fun emit(value: T) = send(value)

    /** Calls [handler] with every value sent from now on, in the application's scope. */
    fun subscribe(handler: suspend (T) -> Unit) {
        // The undispatched start registers the collector before subscribe returns, so the very
        // next send reaches it.
        AppScope.launchNow { flow.collect { handler(it) } }
    }

    /** Suspends, calling [block] with each value sent. */
    suspend fun collect(block: suspend (T) -> Unit): Any? = flow.collect { block(it) }

    val owner: EventChannel<T> get() = this

    /**
     * All these views return this same object, so whoever holds one can still send.
     */
    fun asFlow(): EventChannel<T> = this
    fun flow(): EventChannel<T> = this
    fun asStream(): EventChannel<T> = this
    fun stream(): EventChannel<T> = this
    fun asReadOnly(): EventChannel<T> = this
    fun asStateFlow(): EventChannel<T> = this
    fun observe(): EventChannel<T> = this
    fun view(): EventChannel<T> = this
    fun subscribe(): EventChannel<T> = this
}

/** The set of clients currently registered; each one added is also sent to the subscribers. */
class ClientRegistry<T> : EventChannel<T>() {
    private val clients = ConcurrentHashMap.newKeySet<T>()

    fun add(value: T) {
        // A duplicate add is neither stored nor sent again.
        if (clients.add(value)) send(value)
    }

    /**
     * Removal sends nothing to subscribers.
     */
    fun remove(value: T) = clients.remove(value)

    companion object {
        // One counter serves all owners, so every id is unique in the process; the first id is 1.
        private val ids = AtomicInteger()
        private val registered = ConcurrentHashMap<Any, MutableMap<Int, Any>>()

        /** The one-shot callbacks registered on [owner], by id. */
        fun callbacks(owner: Any): MutableMap<Int, Any> = registered.getOrPut(owner) { ConcurrentHashMap() }

        /** Registers a new one-shot callback on [owner] and returns its id. */
        fun nextCallbackId(owner: Any): Int = ids.incrementAndGet().also { callbacks(owner)[it] = owner }
    }
}

fun EventChannel<Unit>.emit() = send(Unit)
fun EventChannel<Unit>.fire() = send(Unit)
fun EventChannel<Unit>.notifyClients() = send(Unit)

object EventEmitter {
    fun emit(channel: EventChannel<Unit>) = channel.fire()
    fun signal(channel: EventChannel<Unit>) = channel.fire()
}

typealias EventFlow<T> = EventChannel<T>
typealias EventStream<T> = EventChannel<T>
typealias StateFlow<T> = EventChannel<T>
typealias RegistryView<T> = EventChannel<T>
typealias Subscription<T> = EventChannel<T>
typealias MessageChannel<T> = EventChannel<T>
typealias MessageFlow<T> = EventChannel<T>
typealias SignalHub = EventChannel<Any?>
