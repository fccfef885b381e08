/*
 * Builds the environment map for a child process started from a ProcessBuilder. On Windows it
 * mirrors the variables returned by WindowsShellHelper, keeping the inherited map and logging if
 * that call throws; on Linux it rewrites prefixed override variables in place. Afterwards one
 * fixed entry from the strings table is set and additionalEnvironment is applied last, so caller
 * values win. The returned map is the builder's live environment, so the builder sees every
 * change.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.WindowsShellHelper
import org.tinylog.kotlin.Logger

object ProcessEnvironment {

    private val strings: Array<String> = Array(13) { "" }

    private fun decodeStrings(): Array<String> = run {
        val out = ArrayList<String>(13)
        unpack("", 0x12, 62, out)
        unpack("", 0x0b, 14, out)
        out.toTypedArray()
    }

    fun buildEnvironment(
        builder: ProcessBuilder,
        additionalEnvironment: Map<String, String>,
    ): Map<String, String> {
        val envMap = builder.environment()
        if (AppSettings.isWindows()) {
            // runCatching captures any exception from the read, letting the method fall back to
            // the inherited variables.
            val regEnv = runCatching { WindowsShellHelper.getEnvironmentVariables() }
            val error = regEnv.exceptionOrNull()
            if (error != null) {
                Logger.error(error, strings[7] + error.message)
            } else {
                regEnv.getOrThrow().let {
                    // Drop variables that the registry environment does not define
                    (envMap.keys - it.keys).forEach { envMap.remove(it) }
                    for ((key, value) in it) {
                        envMap[key] = value
                    }
                    envMap.putAll(it)
                }
            }
        } else if (AppSettings.isLinux()) {
            applyEnvOverrides(envMap)
        }
        envMap[strings[8]] = strings[6]
        envMap.putAll(additionalEnvironment)
        return envMap
    }

    private fun applyEnvOverrides(environment: MutableMap<String, String>) {
        // Iterates a copied key list because the loop removes and adds entries, which the live key
        // view would not tolerate.
        environment.keys.toList().forEach {
            if (it.startsWith(strings[10])) {
                val value = environment[it] ?: ""
                environment.remove(it)
                val envName = it.removePrefix(strings[0])
                // A matching value deletes the target variable; any other value replaces it, so an
                // override key for NAME with value v leaves NAME=v.
                if (value == strings[2]) {
                    Logger.info(
                        strings[3] + envName
                    )
                    environment.remove(envName)
                } else {
                    Logger.info(
                        strings[12] + envName + strings[1] + value
                    )
                    environment[envName] = value
                }
            }
        }
    }

    // Splits a packed blob into length-prefixed chunks and decodes each one into [out].
    private fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var start = 0
        var length = firstLength
        while (true) {
            out.add(decode(key, blob.substring(start, start + length)))
            val next = start + length
            if (next >= blob.length) break
            length = blob[next].code
            start = next + 1
        }
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 4).toChar()
        }
        // Each char is XORed with key XOR a mask chosen by index modulo 7, so running the same key
        // over the output restores the input.
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 98
                1 -> 96
                2 -> 36
                3 -> 65
                4 -> 30
                5 -> 106
                else -> 4
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
