package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem

data class ItemSnapshot(
    // The entity's name
    val entityName: String,
    // Associated named targets
    val associatedTargets: List<NamedTarget>,
    // Serial flags
    val serialFlags: List<FeedItem>,
    // Applications associated with the entity
    val applications: List<Application>,
    // Property map
    val propertyMap: PropertyMap,
)
