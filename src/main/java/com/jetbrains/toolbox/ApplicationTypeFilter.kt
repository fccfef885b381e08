/*
 * Accepts an application type only when VsFeedItemFactory's factory does not report it as an app
 * type.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter : ItemFilter() {
    override fun acceptsApplicationType(applicationType: String): Boolean {
        return !VsFeedItemFactory.factory.isAppType(applicationType)
    }
}
