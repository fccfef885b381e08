/*
 * Declares ApplicationSettings as an empty serializable class, and exposes its generated
 * serializer under the name ApplicationSettingsSerializer.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Settings a feed gives for a location or a package; none of their fields is read. */
@Serializable
class ApplicationSettings

object ApplicationSettingsSerializer : KSerializer<ApplicationSettings> by ApplicationSettings.serializer()
