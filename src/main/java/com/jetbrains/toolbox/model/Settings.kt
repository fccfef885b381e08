/*
 * Declares the settings contract: two read-only values and a set of with- methods. Each with-
 * method takes one change and returns a Settings, so a caller applies a change by carrying on with
 * the returned object. Preferences groups a selection, an enabled flag and a mode as plain values.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.JsonUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The settings as SelfApiController reads and edits them (through its SettingsRepository). */
interface Settings {
    val preferences: Preferences
    val location: String

    fun withLocation(path: String): Settings

    fun withFavorite(projectPath: String, favorite: Boolean): Settings

    fun withHidden(projectPath: String, hidden: Boolean): Settings

    fun withItem(projectPath: String, item: JsonObject): Settings

    fun withoutProject(projectPath: String): Settings

    fun withStatistics(enabled: Boolean): Settings

    class Preferences(val selection: String, val enabled: Boolean, val mode: String)

    companion object {
        /**
         * This is a getter, so every access asks JsonUtils.json() for the instance; nothing is
         * cached here.
         */
        val json: Json get() = JsonUtils.json()
    }
}

/** A tool's settings model, under the name SelfApiController gives it. */
typealias ToolSettings = AppSettings
