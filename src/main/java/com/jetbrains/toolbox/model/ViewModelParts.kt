/*
 * Serializable pieces of the tool-list view model and of the tool state, plus aliases and
 * delegating serializer objects that name them in this package. FallbackInfo, Details and Options
 * carry no fields and compare equal to any instance of their own class. DirectoryEntry and State
 * have hand-written seen-mask constructors and static write functions. These encode each property
 * at the element index matching its declaration order. The file-level annotations allow use of the
 * internal ArrayListSerializer and StringSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import c.b.d.Ht
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.Serializable

// The parts of the tool-list view model (UpdateItem) and of the tool state (State).

typealias SettingsModel = AppSettings

/**
 * Alias only: channel settings are ApplicationInfo.
 */
typealias ChannelSettings = ApplicationInfo

/** A fallback shown instead of the channel's update state; none of its fields is read. */
@Serializable
class FallbackInfo {
    /**
     * Every FallbackInfo equals every other, which keeps the constant hashCode below consistent.
     */
    override fun equals(other: Any?): Boolean = other is FallbackInfo

    /**
     * A constant hash matches the all-equal equals: every instance lands in the same bucket.
     */
    override fun hashCode(): Int = 0
}

/** The details of a tool state; none of its fields is read. */
@Serializable
class Details {
    override fun equals(other: Any?): Boolean = other is Details

    override fun hashCode(): Int = 0
}

/** The actions a channel offers; none of its fields is read. */
@Serializable
class Options {
    override fun equals(other: Any?): Boolean = other is Options

    override fun hashCode(): Int = 0
}

/**
 * Alias only; an action state is an Options instance.
 */
typealias ActionState = Options

/**
 * No property has a default, so all three must be present in input. settings may be null.
 */
@Serializable
data class VersionOption(val selected: Boolean, val version: BuildVersion, val settings: ApplicationInfo?)

/**
 * selected may be null when no version is chosen. options is required even when empty.
 */
@Serializable
data class VersionSelection(val selected: BuildVersion?, val options: List<VersionOption>)

/**
 * Both properties are required when decoding; settings may be null.
 */
@Serializable
data class FilterOption(val hasCustomPattern: Boolean, val settings: ApplicationInfo?)

/** The version and filter choices of a channel. */
@Serializable
data class UpdateOptions(val versionSelection: VersionSelection, val filter: FilterOption)

/** A directory named in the install options. */
@Serializable
data class DirectoryEntry(private val path: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, path: String?, serializationConstructorMarker: Ht?) : this(path!!)

    /**
     * Exposes the private path unchanged.
     */
    fun getPath(): String = path

    companion object {
        /**
         * path has no default, so it is always written as element 0.
         */
        @JvmStatic
        fun `write$Self`(self: DirectoryEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.path)
        }
    }
}

/** The state of a tool in the product catalogue, in the order of StateSerializer. */
@Serializable
data class State(
    val firstText: String,
    val details: Details,
    val firstFlag: Boolean = false,
    val secondFlag: Boolean = false,
    val secondText: String,
    val fallbackInfo: FallbackInfo?,
    val thirdText: String,
    val entries: List<DirectoryEntry>,
    val textList: List<String> = emptyList(),
    val productInfo: ProductInfo?,
    val options: Options
) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    @Suppress("UNCHECKED_CAST")
    constructor(
        seen1: Int, firstText: String?, details: Details?, firstFlag: Boolean, secondFlag: Boolean, secondText: String?,
        fallbackInfo: FallbackInfo?, thirdText: String?, entries: List<*>?, textList: List<String>?,
        productInfo: ProductInfo?, options: Options?, serializationConstructorMarker: Ht?
    ) : this(
        firstText!!, details!!, firstFlag, secondFlag, secondText!!, fallbackInfo, thirdText!!,
        entries as List<DirectoryEntry>, textList ?: emptyList(), productInfo, options!!
    )

    companion object {
        // The indices have to follow State's property order, 0 for firstText through 10 for
        // options. Moving a property without renumbering these calls would pair values with the
        // wrong elements.
        @JvmStatic
        fun writeSelf(self: State, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.firstText)
            output.encodeSerializableElement(serialDesc, 1, DetailsSerializer, self.details)
            // Elements 2 and 3 default to false and are written only when true or when the encoder
            // asks for defaults.
            if (self.firstFlag || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeBooleanElement(serialDesc, 2, self.firstFlag)
            if (self.secondFlag || output.shouldEncodeElementDefault(serialDesc, 3)) output.encodeBooleanElement(serialDesc, 3, self.secondFlag)
            output.encodeStringElement(serialDesc, 4, self.secondText)
            // fallbackInfo has no default, so it is written even when null.
            output.encodeNullableSerializableElement(serialDesc, 5, FallbackInfoSerializer, self.fallbackInfo)
            output.encodeStringElement(serialDesc, 6, self.thirdText)
            // A list of DirectoryEntry is encoded through a list serializer built around the
            // element serializer.
            output.encodeSerializableElement(serialDesc, 7, ArrayListSerializer(DirectoryEntrySerializer), self.entries)
            // An empty textList is its default and is left out unless the encoder asks for
            // defaults. For example, a State with both flags false and no texts, under a format
            // that drops defaults, writes no elements 2, 3 and 8.
            if (self.textList.isNotEmpty() || output.shouldEncodeElementDefault(serialDesc, 8)) output.encodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer), self.textList)
            // Always written, null included, because productInfo has no default.
            output.encodeNullableSerializableElement(serialDesc, 9, ProductInfoSerializer, self.productInfo)
            output.encodeSerializableElement(serialDesc, 10, OptionsSerializer, self.options)
        }
    }
}

/**
 * Each object delegates to its class's generated serializer, so State's write function can
 * reference it by name.
 */
object FallbackInfoSerializer : KSerializer<FallbackInfo> by FallbackInfo.serializer()
object DetailsSerializer : KSerializer<Details> by Details.serializer()
object OptionsSerializer : KSerializer<Options> by Options.serializer()

/** Status of a channel's selection. */
enum class ToolStatus { UNKNOWN }
