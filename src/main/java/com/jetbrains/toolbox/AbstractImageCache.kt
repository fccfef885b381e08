/*
 * Keeps computed per-installation text in a cache file inside each installation's directory, on
 * top of the PipelineStepHandler callbacks. Subclasses produce the text through computeContent,
 * and may change the base name fed into it. saveToCache writes the text and returns it.
 * loadFromCache reads it back once and then removes the file. The file name comes from the
 * companion's string table.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractImageCache(private val context: SettingsRepository) : PipelineStepHandler() {
    /**
     * These five callbacks are made abstract again so every concrete cache must implement them;
     * onItemCompleted keeps its inherited empty body.
     */
    override abstract suspend fun onItemAdded(item: ToolInstallation)
    override abstract suspend fun onItemChanged(item: ToolInstallation, previous: ToolInstallation)
    override abstract suspend fun onItemRemoved(item: ToolInstallation)
    override abstract suspend fun onItemFailed(item: ToolInstallation)
    override abstract suspend fun onItemSkipped(item: ToolInstallation)

    /**
     * Does nothing by default; subclasses may override it.
     */
    open fun release() {}

    protected abstract fun computeContent(item: ToolInstallation, baseName: String): String

    /**
     * Overwrites any earlier cache file and returns the same text it stored.
     */
    protected fun saveToCache(item: ToolInstallation): String {
        val baseName = getBaseName(item)
        val content = computeContent(item, baseName)
        val cache = File(item.installPath).cacheFileIn()
        cache.writeText(content)

        return content
    }

    protected fun loadFromCache(item: ToolInstallation): String {
        val cache = File(item.installPath).cacheFileIn()
        // Only a small cached value is reused; otherwise the content is computed again
        val content = when {
            // A file of 2000 bytes fails the 1024-byte check, so the content is computed again
            // instead of read.
            cache.exists() && cache.length() < 1024 -> cache.readText()
            else -> computeContent(item, getBaseName(item))
        }
        // The file is deleted on both branches, so a cached value is served at most once.
        cache.delete()

        return content
    }

    /**
     * Both saveToCache and loadFromCache pass this value to computeContent, so an override affects
     * both.
     */
    protected open fun getBaseName(item: ToolInstallation): String {
        return item.item.name
    }

    protected fun readMetadata(item: ToolInstallation): String {
        // Falls back to an empty string when no settings are found for the item.
        return context.loadSettingsFor(item)?.name ?: ""
    }

    override fun onImageFeedItem(baseImageFeedItem: BaseImageItem) {
        val path = baseImageFeedItem.getDirectory()
        path.cacheFileIn().delete()

        // The uninstaller file is removed only when it exists.
        val settingsFile = ToolInstallation.factory.getUninstaller(path)
        if (settingsFile.exists()) {
            settingsFile.delete()
        }
    }

    private fun File.cacheFileIn(): File {
        return File(this, messages2[0])
    }

    companion object {
        private val messages2: Array<String>

        private fun toXorChars2(string: String): CharArray {
            val chars = string.toCharArray()
            // A one-character string has that character XORed with 34; longer strings pass through
            // unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 34).toChar()
            return chars
        }

        private fun decode2(key1: Int, chars: CharArray): String {
            val result = CharArray(chars.size) { i ->
                val key2 = when (i % 7) {
                    0 -> 97
                    1 -> 80
                    2 -> 47
                    3 -> 21
                    4 -> 122
                    5 -> 42
                    else -> 34
                }
                (chars[i].code xor (key1 xor key2)).toChar()
            }
            return String(result).intern()
        }

        // Decodes the string table, stored as two length-prefixed parts with their own keys
        private fun initMessages2(): Array<String> {
            // Each part is a run of segments. The first segment's length is fixed (8, then 15),
            // and every later length is read from the character just after the previous segment.
            // When the first part runs out, the loop switches to the second part and key 10, then
            // stops after that part.
            val messages = arrayOfNulls<String>(5)
            var i = 0
            var source = ""
            var index = -1
            var charsCount = 8
            var key1 = 72
            while (true) {
                val string = source.substring(++index, index + charsCount)
                messages[i++] = decode2(key1, toXorChars2(string))
                index += charsCount
                if (index < source.length) {
                    charsCount = source.get(index).code
                    continue
                }
                if (key1 == 10) break
                source = ""
                index = -1
                charsCount = 15
                key1 = 10
            }
            return messages.map { it as String }.toTypedArray()
        }

        init {
            // The table is filled here with five entries, matching the five slots initMessages2
            // allocates.
            messages2 = Array(5) { "" }
        }
    }
}
