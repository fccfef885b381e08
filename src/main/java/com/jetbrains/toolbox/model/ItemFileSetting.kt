package com.jetbrains.toolbox.model

import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import c.b.d.Hv
import com.jetbrains.toolbox.NameValue
import com.jetbrains.toolbox.settings.ApplicationSettings
import com.jetbrains.toolbox.settings.ApplicationSettingsSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The package of a build for one system (field 16), in the order of PayloadSerializer. */
@Serializable
data class ItemFileSetting(
    val os: OperatingSystem,
    val archiveKind: ArchiveKind,
    val url: String,
    val size: Long,
    val settings: ApplicationSettings? = null,
    val values: List<NameValue> = emptyList(),
    val number: Int = 0,
    val path: String = "",
    val arguments: List<String> = emptyList(),
    val data: JsonObject? = null,
    val flag: Boolean = false,
    val extra: JsonObject? = null
) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    @Suppress("UNCHECKED_CAST")
    constructor(
        seen1: Int, os: OperatingSystem?, archiveKind: ArchiveKind?, url: String?, size: Long,
        settings: ApplicationSettings?, values: List<*>?, number: Int, path: String?, arguments: List<*>?,
        data: JsonObject?, flag: Boolean, extra: JsonObject?, serializationConstructorMarker: Ht?
    ) : this(
        os!!, archiveKind!!, url!!, size, settings, (values ?: emptyList<NameValue>()) as List<NameValue>, number,
        path ?: "", (arguments ?: emptyList<String>()) as List<String>, data, flag, extra
    )

    // The package of a tool found on disk (ToolDetector): no download, and its launcher named by [checksum]
    constructor(os: OperatingSystem, arch: ArchiveKind, path: String, size: Long, checksum: String) :
        this(os, arch, path, size, path = checksum)

    fun archiveKind(): ArchiveKind = archiveKind

    /** The launcher of the package, which an AppImage is renamed to. */
    fun executableName(): String = path

    /** How many leading directories of the archive are left out on unpacking. */
    fun stripDepth(): Int = number

    companion object {
        @JvmStatic
        fun write(self: ItemFileSetting, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, OperatingSystemSerializer, self.os)
            output.a(serialDesc, 1, ModeSerializer, self.archiveKind)
            output.a(serialDesc, 2, self.url)
            output.encodeLongElement(serialDesc, 3, self.size)
            if (self.settings != null || output.a(serialDesc, 4)) output.b(serialDesc, 4, ApplicationSettingsSerializer, self.settings)
            if (self.values.isNotEmpty() || output.a(serialDesc, 5)) output.a(serialDesc, 5, Gt(NameValueSerializer), self.values)
            if (self.number != 0 || output.a(serialDesc, 6)) output.a(serialDesc, 6, self.number)
            if (self.path != "" || output.a(serialDesc, 7)) output.a(serialDesc, 7, self.path)
            if (self.arguments.isNotEmpty() || output.a(serialDesc, 8)) output.a(serialDesc, 8, Gt(Hv.b), self.arguments)
            if (self.data != null || output.a(serialDesc, 9)) output.b(serialDesc, 9, JsonObject.serializer(), self.data)
            if (self.flag || output.a(serialDesc, 10)) output.a(serialDesc, 10, self.flag)
            if (self.extra != null || output.a(serialDesc, 11)) output.b(serialDesc, 11, JsonObject.serializer(), self.extra)
        }
    }
}

internal typealias NameValueSerializer = com.jetbrains.toolbox.DOSerializer
