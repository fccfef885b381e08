package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Utility class for resolving installed items managed by JetBrains Toolbox.
 *
 * Provides functionality to:
 * - Resolve the absolute path of a given [ToolboxContext] item within its installation directory
 */
object ItemPathResolver {

    /**
     * Resolves the absolute path of an item within its installation directory.
     *
     * @param item The [ToolboxContext] instance containing the installation path and relative path metadata.
     * @return The absolute path as a [String], or `null` if the item path is empty or resolution fails.
     */
    fun resolveItemPath(item: ToolboxContext): String? {
        return item.item.fileSetting
            .let {
                if (it.path.isEmpty()) {
                    null
                } else {
                    try {
                        FileCopier.resolveWithinRoot(File(item.installPath), it.path)
                    } catch (e: Throwable) {
                        Logger.warn(e)
                        null
                    }?.absolutePath
                }
            }

    }

    private val itemParamName: String

    private fun prepareKey(cypher: String): CharArray {
        return cypher
            .toCharArray()
            .apply {
                if (size < 2) {
                    set(0, (get(0).code xor 100).toChar())
                }
            }
    }

    private fun decryptChars(seedValue: Int, key: CharArray): String {
        fun partOf(value: Int, key: Int): Int {
            val parts = listOf(18, 2, 115, 115, 118, 84, 100)

            return key xor parts[value % parts.size]
        }

        return key
            .mapIndexed { index, char -> partOf(index, seedValue) xor char.code }
            .map { char -> char.toChar() }
            .toCharArray()
            .run { String(this) }
            .intern()
    }

    init {
        itemParamName = ""
    }

}
