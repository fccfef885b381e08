/*
 * Runs automatic update checks on a randomized timer. `triggerCheck` cancels any pending timer
 * task and launches a `CheckTask` on the IO dispatcher. `runCheck` does one pass with a hidden
 * progress, then always clears the pending task and calls `scheduleNext`. `scheduleNext` sets one
 * one-shot task on a named `Timer` after a random delay. `lock` guards `timerTask` across the
 * timer thread and coroutines.
 */
package com.jetbrains.toolbox

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class UpdateScheduler(
  private val updateManager: UpdateManager,
  private val settingsStore: SettingsStore,
  private val itemInstaller: ItemInstaller,
  private val taskRunner: TaskRunner,
  private val taskManager: TaskManager,
  private val eventSink: EventSink,
  private val enabledFlag: () -> Boolean,
  private val minIntervalMs: Long = 300_000L,
  private val maxIntervalMs: Long = 1_800_000L,
) {
  init {
    itemInstaller.getReasonUpdates().subscribe(RefreshWatcher(this, null))
  }

  private val lock = ReentrantLock()
  private val timer = Timer(stringTable[6])
  private var timerTask: TimerTask? = null

  /** Runs a check now, instead of at the scheduled time. */
  fun triggerCheck() {
    lock.lock()
    try {
      // The pending task is cleared here because `scheduleNext` skips scheduling while `timerTask`
      // is non-null.
      timerTask?.cancel()
      timerTask = null
    } finally {
      lock.unlock()
    }
    scheduleCheck()
  }

  /** One check: the models of the channels, with a progress of its own; then the next check is scheduled. */
  internal suspend fun runCheck() {
    val progress = taskRunner.createProgress(stringTable[0], ProgressMode.HIDDEN, false)
    try {
      processModels(eventSink.state(), progress)
    } finally {
      // This runs in `finally`, so the progress is finished and the next check is scheduled even
      // when `processModels` throws.
      progress.finish()
      lock.lock()
      try {
        // `timerTask` must be cleared before `scheduleNext`, or its guard would return without
        // scheduling.
        timerTask = null
      } finally {
        lock.unlock()
      }
      scheduleNext()
    }
  }

  private fun scheduleCheck() {
    GlobalScope.launch(Dispatchers.IO, block = CheckTask(this, null))
  }

  internal suspend fun processModels(model: ItemModel, progress: ProgressReporter) {
    val sessionId = SessionInfo.sessionId()
    if (!enabledFlag.invoke()) {
      Logger.info(stringTable[1])
      return
    }

    // When an update is pending and update-all-automatically is set, the whole pass goes to
    // `updateManager` and no item is processed one by one.
    if (updateManager.hasPendingUpdate() && settingsStore.getSettings().notifications.updateAllAutomatically) {
      updateManager.checkAndUpdate(true)
      return
    }

    for (item in model.items()) {
      if (!item.canResolve()) continue
      // Items that cannot resolve, or that resolve to null, are skipped.
      val resolved = item.resolve() ?: continue
      val current = item.getCurrent()
      val itemName = current.item.name

      Logger.info(
        StringBuilder().append(stringTable[15])
          .append(itemName)
          .append(stringTable[16])
          .append(current.channelName)
          .toString(),
      )
      // An item that already has a task is skipped, so no second install is started for it.
      if (taskManager.findTask(current) != null) continue
      val itemProgress = taskManager.updateItemProgress(current, progress)
      // A null progress ends the whole pass, and the remaining items are left for a later check.
      if (itemProgress == null) {
        Logger.error(
          StringBuilder().append(stringTable[7])
            .append(itemName)
            .append(stringTable[10])
            .append(ConstantHolder.value)
            .toString(),
        )
        return
      }
      itemInstaller.installOrUpdate(item, resolved, itemProgress, true)
      if (sessionId == null) {
        Logger.info(stringTable[1])
        return
      }
    }
  }

  internal fun scheduleNext() {
    lock.lock()
    try {
      // While a task is pending nothing new is scheduled, which keeps at most one timer task
      // alive.
      if (timerTask != null) {
        Logger.info(stringTable[4])
        return
      }
      // The upper bound is exclusive, and `nextLong` throws when the maximum is not greater than
      // the minimum. The defaults give 5 to 30 minutes.
      val delayMs = Random.nextLong(minIntervalMs, maxIntervalMs)
      val builder = StringBuilder()
      val table = stringTable
      Logger.info(
        builder.append(table[8])
          .append(delayMs / 60000)
          .append(table[2])
          .append(delayMs % 60000 / 1000)
          .append('s')
          .toString(),
      )
      val task = SessionCleanupTask(this)
      // The schedule is a one-shot with no repeat period; a later `runCheck` sets the next one.
      timer.schedule(task, delayMs)
      timerTask = task
    } finally {
      lock.unlock()
    }
  }

  private companion object {
    val stringTable: Array<String> = Array(17) { "" }

    // Decodes the two encoded blocks of length-prefixed chunks into the string table.
    fun buildStringTable(): Array<String> {
      val table = Array(17) { "" }
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 11
      var position = -1
      var key = 110
      var secondBlock = false
      while (true) {
        position++
        table[count++] = decodeString(key, xorChars(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = source[position].code
          continue
        }
        if (secondBlock) {
          return table
        }
        source = ""
        length = source.length
        chunkLength = 14
        position = -1
        key = 65
        secondBlock = true
      }
    }

    fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x79).toChar()
      }
      return chars
    }

    fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Each character is XORed with key XOR a mask picked by index modulo 7, and the result is
        // interned.
        val mask = when (index % 7) {
          0 -> 96
          1 -> 57
          2 -> 98
          3 -> 103
          4 -> 83
          5 -> 58
          else -> 121
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
