/*
 * Records app analytics. The constructor creates a UsageReporter backed by two files in a
 * statistics directory, and subscribes a StatisticsChangeHandler to settings changes; after that,
 * every public method hands its data to that reporter. Event methods build a JsonObject whose
 * keys, fixed values and event names are read by index from the companion's strings table, then
 * send it under a group id from AnalyticsGroups. The other methods pass lists, settings or flags
 * straight through. The default statisticsLocation and the two file names in init also come from
 * that table, so it must be set before any instance is built.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File

/**
 * Reports analytics
 */
class StatisticsReporter(
  deviceId: String,
  settingsManager: SettingsStore,
  progressManager: TaskRunner,
  statisticsLocation: File = File(AppPaths.instance.getCacheDirPath(), strings[25])
) {

    private companion object {
        /**
         * Table of 72 entries read by index throughout the class; an index outside 0..71 throws
         * ArrayIndexOutOfBoundsException.
         */
        private val strings: Array<String> = Array(72) { "" }

        /**
         * Walks an encoded block in length-prefixed chunks: after each chunk, the code of the next
         * char gives the length of the following chunk. The first block is read with key 27. When
         * that block ends, data is replaced by a second block with a starting chunk length of 14,
         * and every later chunk uses key 6 in stage 0 until that block ends too. Each chunk passes
         * through toChars and decodeString and is stored at the next index.
         */
        private fun decodeStrings(): Array<String> = run {
            val strs = arrayOfNulls<String>(72)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 4
            // Starts at -1 because each chunk read first increments position; later that increment
            // also steps over the length char.
            var position = -1
            outer@ while (true) {
                var key = 27
                position++
                var part = data.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toChars(part))
                    when (stage) {
                        0 -> {
                            strs[index++] = decoded
                            position += chunkLength
                            if (position < length) {
                                chunkLength = data[position].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            strs[index++] = decoded
                            position += chunkLength
                            if (position < length) {
                                chunkLength = data[position].code
                                continue@outer
                            }
                            // switch to the second encoded block
                            data = ""
                            length = "".length
                            chunkLength = 14
                            position = -1
                        }
                    }
                    key = 6
                    position++
                    part = data.substring(position, position + chunkLength)
                    stage = 0
                }
            }
            // The cast relies on the loop having written all 72 slots.
            @Suppress("UNCHECKED_CAST")
            strs as Array<String>
        }

        /**
         * Single-character chunks get an extra XOR with 0x7a before the general pass; longer
         * chunks are copied unchanged. An empty chunk would throw at chars[0].
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        /**
         * XORs each char with seed xor a mask that cycles every 7 positions. With seed 27, the
         * first char is XORed with 27 xor 34 = 57, and the eighth char reuses that mask. Interning
         * makes equal results share one instance.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 34
                    1 -> 114
                    2 -> 104
                    3 -> 12
                    4 -> 7
                    5 -> 87
                    else -> 122
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }

    /**
     * Every public method below delegates here. Internal visibility lets code in the same module
     * reach the reporter directly.
     */
    internal val storage: UsageReporter

    init {
        // Creates the directory first so the resolved files have an existing parent; mkdirs only
        // returns false, without throwing, if the directory already exists.
        statisticsLocation.mkdirs()
        val personalToolboxFilePath =
            FileUtils.resolveFile(statisticsLocation, strings[33]).canonicalPath
        val publicToolboxFilePath =
            FileUtils.resolveFile(statisticsLocation, strings[16]).canonicalPath
        storage = UsageReporter(
            deviceId,
            personalToolboxFilePath,
            publicToolboxFilePath,
            progressManager,
            settingsManager
        )
        // storage is already assigned when the handler receives this, so a change delivered right
        // after subscribing finds a ready reporter.
        val settingsChangeHandler = StatisticsChangeHandler(this, settingsManager)
        settingsManager.getSettingsChanges().subscribe(settingsChangeHandler)
    }

    /**
     * Reports performance data
     */
    fun sendSession(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        storage.reportPerformance(cpuOnly, onQuit)
    }

    /**
     * Reports the given counters and states
     */
    fun reportCountersAndStates(counters: List<String>, states: List<String>) {
        storage.sendInitialCounters(counters, states)
    }

    /**
     * Flushes stored events and, if [send] is set, reports them
     */
    fun sendPending(send: Boolean) {
        // flushEvents runs whether or not send is set; reportAndFlush follows it only when send is
        // true.
        storage.flushEvents()
        if (send) {
            storage.reportAndFlush()
        }
    }

    fun getSessionId(): String {
        // The session id returned is the reporter's eventsPath string.
        return storage.eventsPath
    }

    /**
     * Sends an event to the performance group
     */
    fun sendPerformanceEvent() {
        storage.sendEvent(AnalyticsGroups.PERFORMANCE_GROUP.groupId(), strings[28])
    }

    /**
     * Sends another event to the performance group
     */
    fun sendPerformanceSnapshot() {
        storage.sendEvent(AnalyticsGroups.PERFORMANCE_GROUP.groupId(), strings[48])
    }

    /**
     * Sends information about tool update
     */
    fun reportToolUpdate(tool: String, fromBuild: String, toBuild: String) {
        // Pairs map table keys 29, 5 and 34 to the tool and the two builds, giving a four-entry
        // payload under event name strings[46].
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),
            strings[46], JsonUtils.toJsonObject(
                strings[29] to tool,
                strings[5] to fromBuild,
                strings[34] to toBuild
            )
        )
    }

    /**
     * Sends information about tool update
     */
    fun reportToolUpdateWithPatch(
        stage: String,
        id: String,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null,
        isUpdateAll: Boolean = false,
        isAutoUpdate: Boolean = false,
        patch: String? = null
    ) {
        // Flags are written as one of two table strings (index 0 for true, 60 for false), not as
        // JSON booleans. result and patch are added only when non-null, so the object has seven to
        // nine entries.
        val obj = buildJsonObject {
            put(strings[41], id)
            put(strings[29], tool)
            put(strings[11], stage)
            put(strings[58], fromBuild)
            put(strings[38], toBuild)
            put(strings[22], if (isUpdateAll) strings[0] else strings[60])
            put(strings[42], if (isAutoUpdate) strings[0] else strings[60])
            result?.apply { put(strings[24], JsonUtils.toJsonPrimitive(this)) }
            patch?.apply { put(strings[6], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
                AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),
                strings[27],
                obj)
    }

    /**
     * Sends information about tool install
     */
    fun reportToolInstall(
        stage: String,
        id: String,
        tool: String,
        oldBuild: String,
        newBuild: String,
        isUpdateAll: Boolean,
        result: String? = null
    ) {
        // Builds sit under keys 65 and 19 and the update-all flag under key 15, unlike the key
        // indices used by reportToolUpdateWithPatch. With a null result, six entries are sent.
        val obj = buildJsonObject {
            put(strings[41], id)
            put(strings[29], tool)
            put(strings[11], stage)
            put(strings[65], oldBuild)
            put(strings[19], newBuild)
            put(strings[15], if (isUpdateAll) strings[0] else strings[60])
            result?.apply { put(strings[24], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),strings[63], obj)
    }

    fun reportBuildStage(
        stage: String,
        id: String,
        build: String,
        result: String? = null,
        isAutoUpdate: Boolean = false
    ) {
        // The tool key gets the fixed strings[54] and the from-build key gets the fixed
        // strings[66], so only the target build, stage, id and auto-update flag vary per call.
        val obj = buildJsonObject {
            put(strings[41], id)
            put(strings[29], strings[54])
            put(strings[11], stage)
            put(strings[70], if (isAutoUpdate) strings[0] else strings[60])
            put(strings[5], strings[66])
            put(strings[34], build)
            result?.apply { put(strings[24], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(), strings[2], obj)
    }

    /**
     * Sends information about tool update/install stages
     */
    fun reportToolStage(
        stage: String,
        id: String,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null
    ) {
        // Uses the same build keys (5 and 34) as reportToolUpdate, plus the id and stage, for five
        // or six entries.
        val obj = buildJsonObject {
            put(strings[41], id)
            put(strings[29], tool)
            put(strings[11], stage)
            put(strings[5], fromBuild)
            put(strings[34], toBuild)
            result?.apply { put(strings[24], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),strings[40], obj)
    }

    fun reportToolBuildStage(
        stage: String,
        id: String,
        tool: String,
        build: String,
        result: String? = null
    ) {
        // Tool, build and result go under keys 62, 26 and 23, which differ from the 29 and 24 used
        // by the other stage methods.
        val obj = buildJsonObject {
            put(strings[41], id)
            put(strings[62], tool)
            put(strings[11], stage)
            put(strings[26], build)
            result?.apply { put(strings[23], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(), strings[52], obj)
    }

    /**
     * Reports a tool install result, including whether the tool was installed manually
     */
    fun reportManualInstall(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
        // manuallyInstalled is encoded with the same 0/60 table pair as the other flags; result is
        // required here, so the payload always has four entries.
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),
            strings[59], JsonUtils.toJsonObject(
                strings[29] to tool,
                strings[26] to build,
                strings[1] to result,
                strings[71] to if (manuallyInstalled) strings[0] else strings[60]
            )
        )
    }

    /**
     * Sends information about tool update/install result
     */
    fun reportToolResult(tool: String, fromBuild: String, toBuild: String, result: String) {
        // result is mandatory and goes under key 1, not the optional key 24 used by the stage
        // methods.
        storage.sendEvent(
            AnalyticsGroups.TOOL_ACTION_GROUP.groupId(),
            strings[36], JsonUtils.toJsonObject(
                strings[29] to tool,
                strings[1] to result,
                strings[5] to fromBuild,
                strings[34] to toBuild
            )
        )
    }

    fun reportExtensionUsage(
        host: String,
        eventName: String,
        protocol: String?,
        action: String?,
        isSuccessful: Boolean
    ) {
        // Success maps to strings[37] or strings[8], a different pair from the flag pair 0/60.
        // action and protocol are included only when non-null, and the event name comes from the
        // caller rather than the table.
        val obj = buildJsonObject {
            put(strings[44], host)
            put(strings[67], if (isSuccessful) strings[37] else strings[8])
            action?.apply { put(strings[50], JsonUtils.toJsonPrimitive(this)) }
            protocol?.apply { put(strings[68], JsonUtils.toJsonPrimitive(this)) }
        }
        storage.sendEvent(
            AnalyticsGroups.EXTENSION_USAGE_GROUP.groupId(), eventName, obj)
    }

    fun sendLocalEntries(localEntries: List<LocalEntry>) {
        storage.reportLocalEntries(localEntries)
    }

    fun sendProjectEntries(projectEntries: List<ProjectEntry>) {
        storage.reportProjectEntries(projectEntries)
    }

    /**
     * Caller supplies the group and event name, bypassing the table and AnalyticsGroups.
     */
    fun sendEvent(group: String, eventName: String, data: JsonObject) {
        storage.sendEvent(group, eventName, data)
    }

    fun sendSettingsChange(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
        storage.reportSettingsChanges(newSettings, oldSettings)
    }
}

/**
 * Both aliases name the same class, so references typed as either are interchangeable with
 * StatisticsReporter.
 */
typealias SelfStateHelper = StatisticsReporter
typealias FeedService = StatisticsReporter
