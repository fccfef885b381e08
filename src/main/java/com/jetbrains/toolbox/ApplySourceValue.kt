/*
 * Callback that converts the captured UpdateFilter with toSpec and stores the result as the
 * ApplicationInfo source.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationInfo

class ApplySourceValue(private val source: UpdateFilter) : (ApplicationInfo) -> Unit {
    override fun invoke(applicationInfo: ApplicationInfo) {
        applicationInfo.setSource(source.toSpec())
    }
}
