/*
 * Defines stored settings as a serializable data class holding platform info, a raw JSON object,
 * custom names and shell scripts, three of them read through custom serializers under snake_case
 * keys. All four fields are mutable and defaulted, so an empty JSON object decodes.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AppSettings(
  @SerialName("intellij_platform")
  @Serializable(with = PlatformInfoSerializer::class)
  var intellijPlatform: PlatformInfo? = null,
  var json: JsonObject? = null,
  @Serializable(with = UsedNamesSerializer::class)
  @SerialName("custom_names")
  var customNames: UsedNames = UsedNames(),
  @SerialName("shell_scripts")
  @Serializable(with = ShellScriptsSerializer::class)
  var shellScripts: ShellScripts? = null
) {
  // the platform as VmOptionsPatcher records it and reads it back
  fun removeEffect(platform: PlatformInfo?) { intellijPlatform = platform }

  /**
   * Returns what removeEffect last assigned; before that, it returns the decoded value or null.
   */
  fun now(): PlatformInfo? = intellijPlatform
}
