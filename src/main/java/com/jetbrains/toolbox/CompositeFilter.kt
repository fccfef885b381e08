/*
 * Accepts an application type only when every wrapped filter does, so a filter built with no
 * filters accepts all types.
 */
package com.jetbrains.toolbox

class CompositeFilter(private vararg val filters: ItemFilter) : ItemFilter() {
    override fun acceptsApplicationType(applicationType: String) = filters.all { it.acceptsApplicationType(applicationType) }
}
