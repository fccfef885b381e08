package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

/**
 * Checks whether existing installations may be modified and prepares
 * application directories.
 */
object AppDirGuard {

    /**
     * Checks whether the given installation can be modified.
     *
     * An installation is modifiable if it is not detected, on Windows when it has an uninstaller,
     * always on macOS, and on Linux when both its directory and the parent directory are writable.
     */
    fun canModify(item: ToolInstallation): Boolean =
        when {
            item.isNotDetected -> true
            PlatformInfo.isWindows && item.uninstallerFile != null -> true
            PlatformInfo.isMacOs -> true
            PlatformInfo.isLinux -> {
                val dir = File(item.installPath)
                dir.canWrite() && dir.parentFile.canWrite()
            }
            else -> false
        }

    /**
     * Prepares the application directory for a new installation. Verifies that the target
     * directory exists and removes its contents.
     */
    private fun prepareAppDir(item: FeedItem, appDir: File) {
        if (!appDir.exists()) {
            ErrorReporter.throwWithCause("${appDirStrings[1]}${item.name}${appDirStrings[2]}")
        }
        FileCopier.deleteRecursively(appDir)
    }
}

/** Encoded message table, decoded on first use. */
private val appDirStrings: Array<String> = Array(3) { "" }

@Suppress("UNCHECKED_CAST")
private fun decodeAppDirStrings(): Array<String> {
    val values = arrayOfNulls<String>(3)
    var index = 0
    val encoded = ""
    var chunkLength = '\u0004'.code
    var offset = -1
    while (true) {
        offset++
        values[index++] = unmaskAppDirChars(19, appDirChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    return values as Array<String>
}

private fun appDirChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
}

private fun unmaskAppDirChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 127
            1 -> 119
            2 -> 32
            3 -> 59
            4 -> 13
            5 -> 78
            else -> 55
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
