/*
 * Models one build of a tool from the feed as a serializable data class, with a second constructor
 * for tools found on disk that fills the feed-only fields with empty or default values. Many
 * accessors expose the same fields under other names. Some map onto the package (fileSetting)
 * rather than the item: url() and size() describe the download, while helpLink() returns the
 * item's own url. The companion's write encodes all nineteen fields by descriptor index, and the
 * deserialization constructor is its counterpart when reading.
 */
package com.jetbrains.toolbox.model

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A feed item: one build of a tool as the feed describes it. Fields 0-18 in the order of
 * FeedItemSerializer; [FeedItemConverter] copies them for the UI.
 */
@Serializable
data class FeedItem(
    val id: String,
    val name: String,
    val status: ItemStatus? = null,
    val description: String = "",
    val order: Int = 0,
    val vendor: String = "",
    val type: String = "",
    val iconDataUrl: String = "",
    val version: String = "",
    val build: String,
    val buildInfo: BuildInfo,
    val url: String,
    val buildVersion: BuildVersion,
    val htmlPayload: HtmlPayload? = null,
    val platform: ItemPlatform? = null,
    val license: ItemLicense? = null,
    val fileSetting: ItemFileSetting,
    val config: ItemConfig? = null,
    val installArguments: InstallArguments? = null
) : DownloadableItem {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(
        seen1: Int, id: String?, name: String?, status: ItemStatus?, description: String?, order: Int,
        vendor: String?, type: String?, iconDataUrl: String?, version: String?, build: String?,
        buildInfo: BuildInfo?, url: String?, buildVersion: BuildVersion?, htmlPayload: HtmlPayload?,
        platform: ItemPlatform?, license: ItemLicense?, fileSetting: ItemFileSetting?, config: ItemConfig?,
        installArguments: InstallArguments?, serializationConstructorMarker: Ht?
    ) : this(
        id!!, name!!, status, description ?: "", if (seen1 and 0x10 != 0) order else 0, vendor ?: "", type ?: "",
        iconDataUrl ?: "", version ?: "", build!!, buildInfo!!, url!!, buildVersion!!, htmlPayload, platform,
        license, fileSetting!!, config, installArguments
    )

    // A tool found on disk (ToolDetector): its title and icon, and no feed data
    constructor(id: String, name: String, displayName: String, fingerprint: String, version: String, build: String, fileSetting: ItemFileSetting) :
        this(id, name, description = displayName, iconDataUrl = fingerprint, version = version, build = build,
            buildInfo = BuildInfo.create(), url = "", buildVersion = BuildVersion.DEFAULT, fileSetting = fileSetting)

    // The item as the install and update code reads it; its name is the application type the installs are known by
    val applicationType: String get() = name
    /**
     * displayName and title also return the name, so all three always agree.
     */
    val displayName: String get() = name
    val title: String get() = name
    val fullPackage: ItemFileSetting get() = fileSetting
    val installer: InstallArguments? get() = installArguments
    /**
     * True only when the id, the build number and the package's download url are all non-empty.
     */
    val isValid: Boolean get() = id.isNotEmpty() && build.isNotEmpty() && fileSetting.url.isNotEmpty()

    // The feed's dates (field 17), the licence's other product codes and compatibility (field 15), the status (field 2)
    val releaseDate: Instant? get() = releaseDate()?.atStartOfDay(ZoneOffset.UTC)?.toInstant()
    /**
     * Null when the item has no licence, or when the licence carries no compatibility value.
     */
    val compatibility: String? get() = license?.compatibility

    /**
     * Parses the config's text as an ISO local date; a missing config or date gives null, and text
     * in another form makes LocalDate.parse throw DateTimeParseException. The releaseDate property
     * above turns this date into the start of that day in UTC.
     */
    fun releaseDate(): LocalDate? = config?.releaseDate?.let { LocalDate.parse(it) }
    /**
     * validUntil must be a full ISO instant with a zone, or Instant.parse throws; a missing value
     * gives null.
     */
    fun validUntil(): Instant? = config?.validUntil?.let { Instant.parse(it) }
    /**
     * Returns an empty list, never null, when there is no licence.
     */
    fun alternativeCodes(): List<String> = license?.codes.orEmpty()
    /**
     * Returns the status typed as Envelope, which ItemStatus aliases; it is null when the feed
     * gave none.
     */
    fun envelope(): Envelope? = status

    fun id(): String = id
    fun version(): String = version
    fun buildInfo(): BuildInfo = buildInfo
    /**
     * The build number as text; comparator() orders items by this same field through Version.
     */
    fun buildNumber(): String = build
    /**
     * productCode is the id, so isSameProduct holds exactly when two ids are equal.
     */
    fun productCode(): String = id
    fun applicationType(): String = name
    fun displayName(): String = name
    fun versionName(): String = version
    /**
     * The qualifier comes from the build version's tag.
     */
    fun qualifier(): String = buildVersion.tag
    /**
     * channel and namePrefix also return the name, not a separate channel field.
     */
    fun channel(): String = name
    fun helpLink(): String = url
    /**
     * Returns null rather than an empty string when the package names no launcher.
     */
    fun launcher(): String? = fileSetting.path.ifEmpty { null }
    fun packageSpec(): ItemFileSetting = fileSetting
    fun namePrefix(): String = name
    fun nameSuffix(): String = version
    fun isSameProduct(other: FeedItem): Boolean = productCode() == other.productCode()

    /**
     * The download url of the package, not the item's url field, which helpLink returns.
     */
    override fun url(): String = fileSetting.url
    /**
     * The size of the package as the feed states it.
     */
    override fun size(): Long = fileSetting.size

    /** The item as JSON; [cutIcons] leaves the icon data out. */
    fun toJson(cutIcons: Boolean = false): JsonObject =
        Json.encodeToJsonElement(serializer(), if (cutIcons) copy(iconDataUrl = "") else this).jsonObject

    companion object {
        // The obfuscator's flag fields: null on every normal path
        @JvmStatic fun current(): IntArray? = null

        @JvmStatic fun state(): IntArray? = null

        @JvmStatic fun flags(): IntArray? = null

        /** Orders builds by their build number, oldest first. */
        @JvmStatic fun comparator(): Comparator<FeedItem> = compareBy { Version(it.build) }

        /**
         * Writes fields by descriptor index. Fields 0, 1, 9-12 and 16 have no defaults and are
         * always written. Every other field is written only when it differs from its default or
         * the format asks for defaults. For example, an item with order 0 writes no element 4
         * unless shouldEncodeElementDefault returns true for index 4.
         */
        @JvmStatic
        fun write(self: FeedItem, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.id)
            output.encodeStringElement(serialDesc, 1, self.name)
            // The nullable form writes an explicit null when defaults are forced and the status is
            // absent.
            if (self.status != null || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeNullableSerializableElement(serialDesc, 2, ItemStatusSerializer, self.status)
            if (self.description != "" || output.shouldEncodeElementDefault(serialDesc, 3)) output.encodeStringElement(serialDesc, 3, self.description)
            if (self.order != 0 || output.shouldEncodeElementDefault(serialDesc, 4)) output.encodeIntElement(serialDesc, 4, self.order)
            if (self.vendor != "" || output.shouldEncodeElementDefault(serialDesc, 5)) output.encodeStringElement(serialDesc, 5, self.vendor)
            if (self.type != "" || output.shouldEncodeElementDefault(serialDesc, 6)) output.encodeStringElement(serialDesc, 6, self.type)
            if (self.iconDataUrl != "" || output.shouldEncodeElementDefault(serialDesc, 7)) output.encodeStringElement(serialDesc, 7, self.iconDataUrl)
            if (self.version != "" || output.shouldEncodeElementDefault(serialDesc, 8)) output.encodeStringElement(serialDesc, 8, self.version)
            output.encodeStringElement(serialDesc, 9, self.build)
            output.encodeSerializableElement(serialDesc, 10, BuildInfoSerializer, self.buildInfo)
            output.encodeStringElement(serialDesc, 11, self.url)
            output.encodeSerializableElement(serialDesc, 12, BuildVersionSerializer, self.buildVersion)
            if (self.htmlPayload != null || output.shouldEncodeElementDefault(serialDesc, 13)) output.encodeNullableSerializableElement(serialDesc, 13, HtmlPayloadSerializer, self.htmlPayload)
            if (self.platform != null || output.shouldEncodeElementDefault(serialDesc, 14)) output.encodeNullableSerializableElement(serialDesc, 14, ItemPlatformSerializer, self.platform)
            if (self.license != null || output.shouldEncodeElementDefault(serialDesc, 15)) output.encodeNullableSerializableElement(serialDesc, 15, ItemLicenseSerializer, self.license)
            // fileSetting is always written, through ItemFileSettingSerializer and its
            // twelve-element descriptor.
            output.encodeSerializableElement(serialDesc, 16, ItemFileSettingSerializer, self.fileSetting)
            if (self.config != null || output.shouldEncodeElementDefault(serialDesc, 17)) output.encodeNullableSerializableElement(serialDesc, 17, ItemConfigSerializer, self.config)
            if (self.installArguments != null || output.shouldEncodeElementDefault(serialDesc, 18)) {
                output.encodeNullableSerializableElement(serialDesc, 18, InstallArgumentsSerializer, self.installArguments)
            }
        }
    }
}
