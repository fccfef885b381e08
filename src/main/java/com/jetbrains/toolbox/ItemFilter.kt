/*
 * Subclasses decide only by application type string. Products and applications supply their
 * applicationType, and a ToolboxContext supplies its name. The three public filter methods keep
 * the original order of the kept elements.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem

abstract class ItemFilter {
    abstract fun acceptsApplicationType(applicationType: String): Boolean

    private fun acceptsProduct(product: FeedItem) = acceptsApplicationType(product.applicationType)
    private fun acceptsItem(item: ToolboxContext) = acceptsApplicationType(item.name)
    private fun acceptsApplication(application: Application) = acceptsApplicationType(application.applicationType)

    fun filterApplications(list: List<Application>) = list.filter { acceptsApplication(it) }
    fun filterProducts(list: List<FeedItem>) = list.filter { acceptsProduct(it) }
    fun filterItems(list: List<ToolboxContext>) = list.filter { acceptsItem(it) }
}
