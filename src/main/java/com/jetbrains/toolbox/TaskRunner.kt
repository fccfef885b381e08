/*
 * Tracks running tasks as ProgressReporter handles keyed by an increasing id, and turns every
 * change into a ReleaseInfo snapshot sent on an event channel. Each handle mutator updates its own
 * fields and then calls TaskRunner.publish. publish drops a task from the map once it is finished
 * but still sends that last snapshot. Cancellation runs the registered hooks once, and finishing
 * runs the completion hooks once; each is guarded by an atomic flag, so repeated calls do nothing.
 */
package com.jetbrains.toolbox

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The registry of running tasks. Each task is a progress handle; every change of a task is sent on [events] as a
 * snapshot (ReleaseInfo), which the UI and the notifiers show. A task leaves the registry when it finishes.
 */
class TaskRunner {
    /**
     * Ids start at 1 and are handed out as decimal strings.
     */
    private val ids = AtomicInteger()
    private val tasks = ConcurrentHashMap<String, ProgressReporter>()
    private val events = EventChannel<ReleaseInfo>()

    fun events(): EventStream<ReleaseInfo> = events

    /** Starts a task shown as [title]; [cancelable] lets the user stop it. */
    fun createProgress(title: String, mode: ProgressMode, cancelable: Boolean = true): ProgressReporter {
        val task = ProgressReporter(this, ids.incrementAndGet().toString(), title, mode, cancelable)
        tasks[task.id] = task
        publish(task)
        return task
    }

    /**
     * startProgress makes cancelable tasks; startTask and openClient make tasks that can't be
     * cancelled.
     */
    fun startProgress(title: String, mode: ProgressMode): ProgressReporter = createProgress(title, mode)

    fun startTask(title: String, mode: ProgressMode): ProgressReporter = createProgress(title, mode, false)

    fun openClient(title: String, mode: ProgressMode): ProgressReporter = createProgress(title, mode, false)

    /**
     * Sorted by numeric id, so task 10 comes after task 9 rather than after task 1.
     */
    fun tasks(): List<ProgressReporter> = tasks.values.sortedBy { it.id.toInt() }

    fun find(id: String): ProgressReporter? = tasks[id]

    /** Cancels the running task [id]; false if there is none or it can't be cancelled. */
    fun cancel(id: String): Boolean {
        val task = tasks[id] ?: return false
        if (!task.isCancelable()) return false
        task.cancel()
        return true
    }

    internal fun publish(task: ProgressReporter) {
        // Removal comes before sending, so the finished snapshot still goes out but find no longer
        // returns the task.
        if (task.isFinished()) tasks.remove(task.id)
        events.send(task.snapshot())
    }
}

/**
 * The handle of one task: its title and details, its progress (bytes done of a total, or indeterminate), whether it
 * can be and was cancelled, and the hooks to run on cancel and on completion.
 */
class ProgressReporter internal constructor(
    private val owner: TaskRunner,
    val id: String,
    @Volatile private var title: String,
    @Volatile private var mode: ProgressMode,
    @Volatile private var cancelable: Boolean,
) : Closeable {
    private val started = System.currentTimeMillis()
    private val total = AtomicLong(0)
    private val done = AtomicLong(0)
    private val cancelled = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val cancelHooks = CopyOnWriteArrayList<() -> Unit>()
    private val completion = Completion()

    @Volatile
    private var details: String = ""

    @Volatile
    private var error: String = ""

    fun title(): String = title

    fun details(): String = details

    fun isCancelable(): Boolean = cancelable

    fun isCancelled(): Boolean = cancelled.get()

    fun isFinished(): Boolean = finished.get()

    fun completion(): Completion = completion

    /** Shows [message] with a progress of [total] bytes (or indeterminate), restarting the count. */
    fun update(mode: ProgressMode, total: Long, message: String, cancellable: Boolean = true) {
        this.mode = mode
        this.total.set(total)
        // A new phase restarts the byte count from zero, whereas expectSize keeps it.
        done.set(0)
        details = message
        cancelable = cancellable
        owner.publish(this)
    }

    fun update(message: String, cancellable: Boolean = true) {
        details = message
        cancelable = cancellable
        owner.publish(this)
    }

    /** Shows the current state again. */
    suspend fun update() = owner.publish(this)

    fun expectSize(size: Long) {
        total.set(size)
        owner.publish(this)
    }

    fun updateProgress(bytes: Long) {
        // Adds bytes to the running count; after two calls of updateProgress(100), done is 200.
        done.addAndGet(bytes)
        owner.publish(this)
    }

    fun advance(bytes: Long) = updateProgress(bytes)

    fun reportError(message: String) {
        error = message
        owner.publish(this)
    }

    /** Runs [hook] when the task is cancelled, until the returned handle is closed. */
    fun onCancel(hook: () -> Unit): Closeable {
        cancelHooks.add(hook)
        // A hook added after cancellation runs at once, so late subscribers still see the
        // cancellation.
        if (cancelled.get()) hook()
        return Closeable { cancelHooks.remove(hook) }
    }

    fun cancel() {
        // Only the first cancel runs the hooks and publishes; cancelling doesn't finish the task.
        if (cancelled.compareAndSet(false, true)) {
            cancelHooks.forEach { it() }
            owner.publish(this)
        }
    }

    fun finish() {
        if (finished.compareAndSet(false, true)) {
            // Publishes the final state, which also removes the task, before the completion hooks
            // run.
            owner.publish(this)
            completion.complete()
        }
    }

    fun complete() = finish()

    fun release() = finish()

    override fun close() = finish()

    internal fun snapshot() = ReleaseInfo(
        id, title, details, total.get(), done.get(), started, mode, cancelable, finished.get(), error, emptyList(),
    )

    /** The hooks run once the task has finished. */
    class Completion internal constructor() {
        private val hooks = CopyOnWriteArrayList<() -> Unit>()
        private val done = AtomicBoolean(false)

        fun register(hook: () -> Unit) {
            hooks.add(hook)
            // If completion already happened, the hook is taken back out and run here. Running it
            // only when remove succeeds means it runs once, even if complete is iterating at the
            // same time.
            if (done.get() && hooks.remove(hook)) hook()
        }

        internal fun complete() {
            done.set(true)
            // Iterates over a copy and runs only the hooks it manages to remove, so each hook runs
            // exactly once.
            hooks.toList().forEach { if (hooks.remove(it)) it() }
        }
    }
}

typealias Delayer = ProgressReporter
