/*
 * Reacts to a settings change given as a pair of old and new ToolboxSettings. It first publishes a
 * freshly built state from the shell scripts provider. It then compares the proxy, SSL mode and
 * certificate mode of the two network settings, and for each one that differs it calls the
 * matching apply method with the new settings. The three checks are independent, so one change can
 * trigger any subset of them, always in that order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class SettingsChangeHandler(private val controller: SelfApi) :
    suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {
    override suspend fun invoke(
        changedSettings: Pair<ToolboxSettings, ToolboxSettings>
    ) {
        val oldSettings = changedSettings.first
        val newSettings = changedSettings.second
        val value = Strings.values[1]
        // The published state comes from buildSettingsRequest, not from either settings object in
        // the pair.
        val state: IAgentsState = controller.shellScriptsProvider.buildSettingsRequest()

        controller.publishState(value, state)

        // Kotlin's != compares with equals, so an apply call happens only when the values really
        // differ. For example, if only sslMode changes, applySslMode runs alone.
        if (oldSettings.networkSettings.proxy != newSettings.networkSettings.proxy) {
            controller.applyProxy(newSettings)
        }

        if (oldSettings.networkSettings.sslMode != newSettings.networkSettings.sslMode) {
            controller.applySslMode(newSettings)
        }

        if (oldSettings.networkSettings.certificateMode != newSettings.networkSettings.certificateMode) {
            controller.applyCertificateMode(newSettings)
        }
    }

    private object Strings {
        // Unpacks the length-prefixed string table and decodes each entry
        val values: Array<String> = Array(3) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            val length = "".length
            var chunkLength = '\n'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(data.substring(pos, pos + chunkLength), 37)
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = data[pos].code
            }
            result as Array<String>
        }

        // Reverses the XOR masking of a string table entry
        private fun decode(str: String, key: Int): String {
            var cArr: CharArray = str.toCharArray()
            // For one-character entries, the first character also gets an extra XOR with 19, the
            // same as rawKeys' last value.
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 19).toChar()
            }

            var rawKeys: IntArray = intArrayOf(97, 116, 35, 48, 73, 84, 19)
            val rawKeyLen: Int = rawKeys.size
            val cArrLen = cArr.size
            var i = 0

            while (cArrLen > i) {
                var c: Char = cArr[i]
                val keyIndex = i % rawKeyLen
                cArr[i] = (c.code xor (key xor rawKeys[keyIndex])).toChar()

                i += 1
            }

            return String(cArr).intern()
        }
    }
}
