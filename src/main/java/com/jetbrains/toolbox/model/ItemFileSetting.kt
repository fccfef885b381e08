/*
 * Describes the package of a build for one operating system: where to download it, how large it
 * is, its archive kind and its unpacking options. The deserialization constructor takes the raw
 * values ItemFileSettingSerializer collected. It throws NullPointerException when os, archive kind
 * or url is missing, and turns absent lists and path into empty ones. The on-disk constructor
 * stores the given path as the url and the checksum as the launcher path. The companion's write is
 * the encoding step that the serializer calls.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer
import com.jetbrains.toolbox.NameValue
import com.jetbrains.toolbox.NameValueSerializer
import com.jetbrains.toolbox.settings.ApplicationSettings
import com.jetbrains.toolbox.settings.ApplicationSettingsSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The package of a build for one system (field 16), in the order of ItemFileSettingSerializer. */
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
        /**
         * Elements 0-3 (os, archive kind, url, size) are always written. Elements 4-11 are written
         * only when they differ from their defaults or the format asks for defaults. A list counts
         * as default when it is empty, so an empty values list is written only when defaults are
         * forced.
         */
        @JvmStatic
        fun write(self: ItemFileSetting, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, OperatingSystemSerializer, self.os)
            output.encodeSerializableElement(serialDesc, 1, ArchiveKindSerializer, self.archiveKind)
            output.encodeStringElement(serialDesc, 2, self.url)
            output.encodeLongElement(serialDesc, 3, self.size)
            if (self.settings != null || output.shouldEncodeElementDefault(serialDesc, 4)) output.encodeNullableSerializableElement(serialDesc, 4, ApplicationSettingsSerializer, self.settings)
            // Lists go through ArrayListSerializer of their element serializer, matching
            // childSerializers at indices 5 and 8.
            if (self.values.isNotEmpty() || output.shouldEncodeElementDefault(serialDesc, 5)) output.encodeSerializableElement(serialDesc, 5, ArrayListSerializer(NameValueSerializer), self.values)
            if (self.number != 0 || output.shouldEncodeElementDefault(serialDesc, 6)) output.encodeIntElement(serialDesc, 6, self.number)
            if (self.path != "" || output.shouldEncodeElementDefault(serialDesc, 7)) output.encodeStringElement(serialDesc, 7, self.path)
            if (self.arguments.isNotEmpty() || output.shouldEncodeElementDefault(serialDesc, 8)) output.encodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer), self.arguments)
            if (self.data != null || output.shouldEncodeElementDefault(serialDesc, 9)) output.encodeNullableSerializableElement(serialDesc, 9, JsonObject.serializer(), self.data)
            // The flag is written only when true, since false is its default, unless defaults are
            // forced.
            if (self.flag || output.shouldEncodeElementDefault(serialDesc, 10)) output.encodeBooleanElement(serialDesc, 10, self.flag)
            // Index 11 is the last element of the twelve in the descriptor.
            if (self.extra != null || output.shouldEncodeElementDefault(serialDesc, 11)) output.encodeNullableSerializableElement(serialDesc, 11, JsonObject.serializer(), self.extra)
        }
    }
}
