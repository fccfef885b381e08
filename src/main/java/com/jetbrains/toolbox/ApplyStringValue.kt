/*
 * Callback that stores the captured string as the ApplicationInfo value, with setValue(null)
 * called first when the string is empty.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo

class ApplyStringValue(private val value: String) : (ApplicationInfo) -> Unit {
    override fun invoke(applicationInfo: ApplicationInfo) {
        val debugMode = AppSettings.isDebugMode
        if (value.isEmpty()) {
            applicationInfo.setValue(null)
            if (debugMode != null) return
        }
        applicationInfo.setValue(value)
    }
}
