/*
 * Rejects every application type that UpdateManager.ignoreFilter matches.
 */
package com.jetbrains.toolbox

class ExcludingFilter : ItemFilter() {
    override fun acceptsApplicationType(applicationType: String) = !UpdateManager.ignoreFilter.matches(applicationType)
}
