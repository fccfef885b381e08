package com.jetbrains.toolbox.settings

import c.b.Ft
import kotlinx.serialization.Serializable

/** Settings a feed gives for a location or a package; none of their fields is read. */
@Serializable
class ApplicationSettings

object ApplicationSettingsSerializer : Ft.Of<ApplicationSettings>(ApplicationSettings.serializer())
