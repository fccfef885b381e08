package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks running background tasks by id.
 *
 * - Rejects a task whose id is already running, and any new task while a block runs through [runWhenIdle].
 * - Publishes the ids of started tasks through [taskIdFlow].
 */
class TaskManager(private val taskRunner: TaskRunner) {

    private val tasks = ConcurrentHashMap<String, NamedFlag>()

    private val busy = AtomicBoolean(false)
    private val taskQueue = ClientRegistry<String>()

    // waits until no task is running, then runs the block while new tasks are rejected
    suspend fun runWhenIdle(block: suspend () -> Unit) : Unit {
        do {
            // will loop until the tasks are cleared and no other block runs (checked under the lock startTask takes)
            if (!synchronized(tasks) { tasks.isEmpty() && busy.compareAndSet(false, true) }) {
                delay(1000 * 10)
                continue
            }
            break
        } while (true)
        try {
            block()
        } finally {
            busy.set(false)
        }
    }


    // queue task uses id to avoid running duplicates

    val activeTask: NamedFlag?
        get() = tasks[LAST_TASK_ID]

    val pendingTask: NamedFlag?
        get() = tasks[NEW_TASK_ID]

    fun findTask(item: ToolboxContext): NamedFlag? {
        return tasks[buildItemKey(item)]
    }

    fun findTask(item: FeedItem): NamedFlag? {
        return tasks[buildLibKey(item)]
    }

    suspend fun reportProgress(progress: Delayer): Delayer? {
        return startTask(TASK_REPORT_PROGRESS, progress)
    }

    suspend fun reportCompletion(progress: Delayer): Delayer? {
        return startTask(TASK_REPORT_COMPLETION, progress)
    }

    suspend fun notifyItem(
        item: ToolboxContext,
        message: String,
        type: ProgressMode,
        cancelable: Boolean = true
    ): Delayer? {
        Logger.debug(lookupStrings[10] + message + lookupStrings[8] + item.installPath)
        val accepted = taskRunner.createProgress(message, type, cancelable)
        val result = startTask(buildItemKey(item), accepted)
        if (result == null) {
            accepted.cancel()
        }
        return result
    }

    /**
     * update progress with an item
     */
    suspend fun updateItemProgress(item: ToolboxContext, progress: Delayer): Delayer? {
        return startTask(buildItemKey(item), progress)
    }

    suspend fun updateChannelProgress(
        item: ChannelItem,
        channel: ToolInstallState,
        progress: Delayer
    ): Delayer? {
        return startTask(buildChannelKey(item, channel), progress)
    }


    private fun buildItemKey(item: ToolboxContext): String {
        return ITEM_TASKNAME + item.item.id() + INFO_SEPARATOR + item.channelName
    }

    private fun buildLibKey(item: FeedItem): String {
        return ITEM_TASKNAME + item.id()
    }

    private fun buildChannelKey(item: ChannelItem, channel: ToolInstallState): String {
        return CHANNEL_TASKNAME + item.tool().id() + CHANNEL_TASKEP + channel.location
    }

    val taskIdFlow: RegistryView<String>
        get() = taskQueue.view()


    /**
     * Registers [progress] under [taskId]; returns null while busy or when a task with that id is running.
     */
    internal suspend fun startTask(taskId: String, progress: Delayer): Delayer? {
        synchronized(tasks) {
            if (busy.get()) {
                Logger.warn(lookupStrings[13])
                return null
            }
            if (tasks.containsKey(taskId)) {
                Logger.warn(lookupStrings[9] + taskId)
                return null
            }
            tasks[taskId] = NamedFlag(progress.title(), progress.details(), progress.isCancelable())
        }
        taskQueue.add(taskId)

        // remove the task after it completes, once it is added (a finished progress runs this at once)
        progress.completion().register {
            tasks.remove(taskId)
            taskQueue.remove(taskId)
        }
        return progress
    }


    companion object
    {
        private val lookupStrings: Array<String> = Array(17) { "" }

        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var size = 2
            var key = 121
            var index = -1
            var firstPart = true
            while (true) {
                index++
                result[count++] = decodeString(key, decodeChars(data.substring(index, index + size)))
                index += size
                if (index < length) {
                    // each following entry starts with its length
                    size = data[index].toInt()
                    continue
                }
                if (!firstPart) {
                    break
                }
                // continue with the second encoded part
                firstPart = false
                data = ""
                length = data.length
                size = 7
                key = 54
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 80).toChar()
            }
            return chars
        }

        private fun decodeString(id: Int, chars: CharArray): String {
            val len = chars.size
            for (i in 0 until len)
            {
                val char = chars[i]
                val defaultKey = id
                val localKey = when(i % 7) {
                    0 -> 44;
                    1 -> 32;
                    2 -> 53;
                    3 -> 14;
                    4 -> 111;
                    5 -> 19;
                    else -> 80
                }
                val resultKey = defaultKey xor localKey
                chars[i] =  (char.toInt() xor resultKey).toChar()
            }
     return String(chars).intern()}

        private val ITEM_TASKNAME = lookupStrings[14]
        private val CHANNEL_TASKNAME = lookupStrings[16]
        private val CHANNEL_TASKEP = lookupStrings[0]
        private val INFO_SEPARATOR = lookupStrings[7]

        private val NEW_TASK_ID = lookupStrings[15]
        private val LAST_TASK_ID = lookupStrings[1]
        private val TASK_REPORT_PROGRESS = lookupStrings[3]
        private val TASK_REPORT_COMPLETION = lookupStrings[5]

    }
}
