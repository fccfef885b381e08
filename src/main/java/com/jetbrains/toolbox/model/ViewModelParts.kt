package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import c.b.d.Hv
import kotlinx.serialization.Serializable

// The parts of the tool-list view model (UpdateItem) and of the tool state (State).

typealias SettingsModel = AppSettings

typealias SkippedUpdate = KeyValuePair2

typealias ChannelSettings = ApplicationInfo

/** A fallback shown instead of the channel's update state; none of its fields is read. */
@Serializable
class FallbackInfo {
    override fun equals(other: Any?): Boolean = other is FallbackInfo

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

typealias ActionState = Options

@Serializable
data class VersionOption(val selected: Boolean, val version: BuildVersion, val settings: ApplicationInfo?)

@Serializable
data class VersionSelection(val selected: BuildVersion?, val options: List<VersionOption>)

@Serializable
data class FilterOption(val hasCustomPattern: Boolean, val settings: ApplicationInfo?)

/** The version and filter choices of a channel. */
@Serializable
data class ProductInfo2(val versionSelection: VersionSelection, val filter: FilterOption)

typealias UpdateOptions = ProductInfo2

/** A directory named in the install options. */
@Serializable
data class DirectoryEntry(private val path: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, path: String?, serializationConstructorMarker: Ht?) : this(path!!)

    fun getPath(): String = path

    companion object {
        @JvmStatic
        fun `write$Self`(self: DirectoryEntry, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, self.path)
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
        @JvmStatic
        fun writeSelf(self: State, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, self.firstText)
            output.a(serialDesc, 1, DetailsSerializer, self.details)
            if (self.firstFlag || output.a(serialDesc, 2)) output.a(serialDesc, 2, self.firstFlag)
            if (self.secondFlag || output.a(serialDesc, 3)) output.a(serialDesc, 3, self.secondFlag)
            output.a(serialDesc, 4, self.secondText)
            output.b(serialDesc, 5, FallbackInfoSerializer, self.fallbackInfo)
            output.a(serialDesc, 6, self.thirdText)
            output.a(serialDesc, 7, Gt(EntrySerializer), self.entries)
            if (self.textList.isNotEmpty() || output.a(serialDesc, 8)) output.a(serialDesc, 8, Gt(Hv.b), self.textList)
            output.b(serialDesc, 9, ProductInfoSerializer, self.productInfo)
            output.a(serialDesc, 10, OptionsSerializer, self.options)
        }
    }
}

object FallbackInfoSerializer : Ft.Of<FallbackInfo>(FallbackInfo.serializer())
object DetailsSerializer : Ft.Of<Details>(Details.serializer())
object OptionsSerializer : Ft.Of<Options>(Options.serializer())
typealias UpdateSettingsSerializer = UpdateSettingsSerializer2

/** Status of a channel's selection. */
enum class ToolStatus { UNKNOWN }
