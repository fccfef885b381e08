/*
 * Timer task that reports the current settings against a default ToolboxSettings with the flag set
 * to true. It then sends two state entries in the OS details group, each with an empty JSON
 * object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.util.TimerTask

class OsDetailsReportTask(private val usageReporter: UsageReporter) : TimerTask() {
    companion object {
        private val securityAttribute = ""
        private val versionAttribute = ""
    }

    override fun run() {
        usageReporter.reportSettingsChanges(usageReporter.contextProvider.getSettings(), ToolboxSettings(), true)
        usageReporter.sendState(AnalyticsEvents.OS_DETAILS_GROUP.id, securityAttribute, JsonUtils.objectOf(arrayOf<Pair<String, Any?>>()))
        usageReporter.sendState(AnalyticsEvents.OS_DETAILS_GROUP.id, versionAttribute, JsonUtils.objectOf(arrayOf<Pair<String, Any?>>()))
    }
}
