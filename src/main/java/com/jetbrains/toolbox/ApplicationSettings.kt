/*
 * Reads and writes string settings in the java.util.prefs user tree, addressed by node and key.
 */
package com.jetbrains.toolbox

import java.util.prefs.Preferences

/** The user's persistent key-value settings of the program (install and device ids, the accepted agreement), by node and key. */
object ApplicationSettings {
    /**
     * Returns null when the key is absent.
     */
    fun read(node: String, key: String): String? = Preferences.userRoot().node(node).get(key, null)

    fun write(node: String, key: String, value: String) {
        Preferences.userRoot().node(node).apply {
            put(key, value)
            // flush forces the change to the backing store at once instead of at some later point.
            flush()
        }
    }
}
