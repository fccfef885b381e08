/*
 * Callback that, when given an ApplicationInfo, sets its flag to the boolean captured at
 * construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo

class ApplyBooleanValue(private val value: Boolean) : (ApplicationInfo) -> Unit {
    override fun invoke(applicationInfo: ApplicationInfo) {
        applicationInfo.setFlag(value)
    }
}
