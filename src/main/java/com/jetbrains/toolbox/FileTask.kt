package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Runs a file task for a toolbox item.
 *
 * The `FileTask` class performs these steps:
 * - Reporting the current progress.
 * - Checking that the item's install directory exists.
 * - Moving the install directory aside.
 * - Executing the block given at construction.
 * - Deleting the item's resolved install file and passing the moved directory on.
 *
 * @property item The toolbox context of the item.
 * @property block A suspendable block run after the directory was moved.
 * @property progress The progress used for reporting the status.
 */
class FileTask(private val item: ToolboxContext, private val block: suspend () -> Unit, private val progress: Delayer) {


    suspend fun execute() {
        progress.update(lookupStrings[7] + item.item.name + " " + item.item.version(), false)
        val current = File(item.installPath)
        Logger.info(lookupStrings[5] + item + lookupStrings[1] + current + lookupStrings[2] + item.describe())
        if (!current.exists()) {
            Logger.warn(lookupStrings[8] + current + lookupStrings[4])
            return
        }
        val category = try {
            StringCleanupTask.directoryMover.moveAside(current, false)
        } catch (e: Throwable) {
            throw ErrorReporter.throwWithCause(item.item.name + e.message, e)
        }
        block()
        deleteFile()
        prepareAppDir(item.item, category)

    }

    private fun deleteFile() {
        val file = item.resolveInstallDir()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object
    {
        private val lookupStrings: Array<String> = Array(10) { "" }

        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = data.length
            var size = 8
            var key = 81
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
                size = 28
                key = 105
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 104).toChar()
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
                    0 -> 102;
                    1 -> 61;
                    2 -> 114;
                    3 -> 80;
                    4 -> 105;
                    5 -> 37;
                    else -> 104
                }
                val resultKey = defaultKey xor localKey
                chars[i] =  (char.toInt() xor resultKey).toChar()
            }
     return String(chars).intern()}

        // receives the item and its moved directory once the block has run
        private fun prepareAppDir(item: FeedItem, dir: File) {
            Logger.info(item.id() + " " + dir)
        }
    }
}
