/*
 * Declares the small serializable parts of a feed item and names a serializer object for each one.
 * Every such object delegates all of KSerializer to the generated serializer of its type, so it
 * has the same descriptor and the same encoding. Type aliases let one class serve under several
 * names: Envelope as ItemStatus, and PlatformInfo as ItemPlatform and EntryName.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

// The parts of a feed item (FeedItem) and the serializers its hand-written serializers name.

/** Status of a feed item (field 2): the feed item the UI is sent when its install fails (ItemDispatcher). */
typealias ItemStatus = Envelope

/** Licence of a feed item (field 15): the other product codes it is sold under, and an app build's compatibility. */
@Serializable
data class ItemLicense(val codes: List<String> = emptyList(), val compatibility: String? = null)

/**
 * The platform data of a tool: the feed item's platform (field 14) and the settings model's, which
 * VmOptionsPatcher fills with the heap option, the platform's vmoptions path and the resolved data directory.
 */
@Serializable
data class PlatformInfo(val leadingOption: String? = null, val platformPath: String? = null, val resolvedPath: String? = null)

/**
 * This is the same class under another name, so any change to PlatformInfo changes this type too.
 */
typealias EntryName = PlatformInfo

typealias ItemPlatform = PlatformInfo

/**
 * Platform configuration of a feed item (field 17): its name and the path of its vmoptions, the name of its desktop
 * entry, the default vmoptions and the options a new build no longer takes; the build's release date and the
 * instant it is offered until (ISO-8601).
 */
@Serializable
data class ItemConfig(
    val name: String = "",
    val path: String = "",
    val desktopName: String? = null,
    val defaultVmoptions: String = "",
    val incompatibleOptions: List<String> = emptyList(),
    val releaseDate: String? = null,
    val validUntil: String? = null
) {
    /** The directory the path names, if any. */
    val dir: File? get() = path.ifEmpty { null }?.let { File(it) }
}

/** Identity of a build (field 10). */
@Serializable
data class BuildInfo(val id: String = "", val number: Int = 0, val name: String = "") {
    /**
     * Plain accessors for callers that use call syntax.
     */
    fun id(): String = id
    fun number(): Int = number
    fun name(): String = name

    companion object {
        /**
         * Every field takes its default: empty id and name, number 0.
         */
        @JvmStatic fun create(): BuildInfo = BuildInfo()
    }
}

/**
 * The generated enum serializer writes the constant's name.
 */
@Serializable
enum class OperatingSystem { Windows, Linux, MacOs }

/** Package kinds of a build; ArchiveKindSerializer writes them by ordinal. */
enum class ArchiveKind { TarGz, Zip, Nsis, Dmg, AppImage, Run, Copy }

// The generated serializers of the parts, under the names the hand-written serializers use
object ItemStatusSerializer : KSerializer<ItemStatus> by ItemStatus.serializer()
/**
 * Because of the delegation, each object can stand wherever the generated serializer would, with
 * an identical descriptor.
 */
object ItemLicenseSerializer : KSerializer<ItemLicense> by ItemLicense.serializer()
object PlatformInfoSerializer : KSerializer<PlatformInfo> by PlatformInfo.serializer()
/**
 * This is an alias, not a new object, so both names refer to the same instance.
 */
typealias ItemPlatformSerializer = PlatformInfoSerializer
object ItemConfigSerializer : KSerializer<ItemConfig> by ItemConfig.serializer()
object BuildInfoSerializer : KSerializer<BuildInfo> by BuildInfo.serializer()
object BuildVersionSerializer : KSerializer<BuildVersion> by BuildVersion.serializer()
object KeyValuePairSerializer : KSerializer<KeyValuePair3> by KeyValuePair3.serializer()
object ProductInfoSerializer : KSerializer<ProductInfo> by ProductInfo.serializer()
object OperatingSystemSerializer : KSerializer<OperatingSystem> by OperatingSystem.serializer()
/**
 * Handles any JSON value: object, array, primitive or null.
 */
object ElementSerializer : KSerializer<JsonElement> by JsonElement.serializer()
