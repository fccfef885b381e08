/*
 * startToolbox sets up tinylog through Configuration.set, using keys and values taken from a
 * string table that is decoded when the object is initialised. It then runs
 * FileWithBackupWriter.backupIfNeeded on a file under ConfigFileHolder.baseDir. Next it logs
 * startup details, including system properties, the data directory and environment variables.
 * Finally it starts a NativeMessagePump through DbusRequestHandler and returns it as a
 * ToolboxPump. Every failure path ends in null: a failed pump start is logged, and anything else
 * that escapes is printed as a stack trace. FileWithBackupWriter.sessionFlag decides how many
 * environment variables get logged.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.CommandLineOptions
import com.jetbrains.toolbox.ConfigFileHolder
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.interop.nativegui.DbusRequestHandler
import com.jetbrains.toolbox.interop.nativegui.NativeMessagePump
import kotlin.jvm.JvmStatic
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {
    /**
     * The 35 slots are filled in order. j carries on from the first blob to the second, so the
     * second blob's strings follow the first's.
     */
    private val strings = Array(35) { "" }

    init {
        // The string table is stored as two encoded blobs with different keys; in each blob
        // every chunk after the first is prefixed by a char holding its length.
        var j = 0
        var encoded = ""
        // The first blob starts with a 20-char chunk decoded with key 34.
        var length = 20
        var i = 0
        while (true) {
            if (encoded.isEmpty()) break
            strings[j] = encoded.substring(i, i + length).toObfuscatedChars().decryptString(34)

            ++j
            i += length
            if (i >= encoded.length) {
                break
            }
            length = encoded[i].code
            ++i
        }
        encoded = ""
        // The second blob starts with a 14-char chunk decoded with key 103.
        length = 14
        i = 0
        while (true) {
            if (encoded.isEmpty()) break
            strings[j] = encoded.substring(i, i + length).toObfuscatedChars().decryptString(103)

            ++j
            i += length
            if (i >= encoded.length) {
                break
            }
            length = encoded[i].code
            ++i
        }
    }

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        // Reading the flag runs FileWithBackupWriter's class initialisation, which sets it to 52
        // unless other code has changed it.
        val hasRecentFlag = FileWithBackupWriter.sessionFlag
        try {
            val options = CommandLineOptions(args)
            val basePath = System.getProperty(strings[31])
            // The root log directory is the system property named by strings[31] with strings[11]
            // appended.
            val rootLogDir = "$basePath${strings[11]}"
            val logSize = strings[12]
            // These settings are made before the first Logger call below.
            Configuration.set(strings[13], strings[20])
            Configuration.set(strings[29], strings[27])
            Configuration.set(strings[5], logSize)
            Configuration.set(strings[14], rootLogDir)
            Configuration.set(strings[23], FileCopier.resolveFile(ConfigFileHolder.baseDir, strings[25]).absolutePath)
            Configuration.set(strings[17], strings[3])

            try {
                val conf = FileCopier.resolveFile(ConfigFileHolder.baseDir, strings[33])
                val absolutePath = conf.absolutePath

                // backupIfNeeded deletes the file itself after zipping, and this call runs only
                // when it reports that it did.
                if (FileWithBackupWriter.backupIfNeeded(logSize, absolutePath)) {
                    conf.delete()
                }

            } catch (e: Throwable) {
                // Backup failures are only warned about, and startup goes on.
                Logger.warn(e, strings[32])
            }

            // The three extra settings apply only when the options report hasFlagF.
            if (options.hasFlagF()) {
                Configuration.set(strings[26], strings[4])
                Configuration.set(strings[30], rootLogDir)
                Configuration.set(strings[15], strings[8])
            }



            Logger.info(strings[19])

            Logger.info(strings[1])

            // If reading the second property throws, that part of the line is empty.
            Logger.info("${strings[22]}${System.getProperty(strings[9])}${strings[21]}${try {System.getProperty(strings[0])} catch (e: Throwable) {""}}")

            Logger.info("${strings[24]}${AppSettings.getDataDirectory().absolutePath}")

            Logger.info(strings[10])

            try {
                // Sorting by name means the variables are logged alphabetically, so with a zero
                // flag only the alphabetically first one appears.
                val envVariables = System.getenv().toSortedMap()
                for (variable in envVariables.entries) {
                    val key = variable.key
                    val value = variable.value
                    Logger.info("$key${strings[16]}$value")
                    // with a zero session flag only the first variable is logged
                    if (hasRecentFlag == 0)
                        break
                }

            } catch (e: Throwable) {
                // A failure while listing variables is logged and does not stop startup.
                Logger.warn(e)
            }

            Logger.info(strings[18])


            val pump: NativeMessagePump

            try {
                pump = DbusRequestHandler.startFromCommandLine(options)
            } catch (error: Throwable) {
                // The error and its message are logged, and the caller gets null instead of a
                // pump.
                Logger.error(error, "${strings[7]}${error.message}")
                return null
            }


            Logger.info(strings[28])

            // If the pump is not a ToolboxPump, the ClassCastException falls to the outer catch,
            // and null is returned.
            return pump as ToolboxPump
        } catch (e: Throwable) {
            // This writes to standard error, not through Logger.
            e.printStackTrace()
            return null
        }
    }

    private fun String.toObfuscatedChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            // A one-char string is XORed with 4, and longer strings are left unchanged.
            chars[0] = (chars[0].code xor 4).toChar()
        }
        return chars
    }

    private fun CharArray.decryptString(key: Int): String {
        for (i in indices) {
            val mask = when (i % 7) {
                0 -> 94
                1 -> 95
                2 -> 126
                3 -> 41
                4 -> 108
                5 -> 87
                else -> 4
            }
            // With key 34, index 0 uses 34 xor 94 = 124. With key 103 it uses 103 xor 94 = 57, and
            // the masks repeat every 7 chars.
            this[i] = (this[i].code xor (key xor mask)).toChar()
        }
        return String(this).intern()
    }
}
