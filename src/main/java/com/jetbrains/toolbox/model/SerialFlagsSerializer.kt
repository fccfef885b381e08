package com.jetbrains.toolbox.model

/** The feed item's serializer under the name OptionsHolderSerializer uses. */
typealias SerialFlagsSerializer = FeedItemSerializer
