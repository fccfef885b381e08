package com.jetbrains.toolbox

/** Why a registry of tool items (AbstractStateHolder) published its items again. */
enum class Event { LOCAL_ENTRIES_CHANGED, FORCED_UPDATE }
