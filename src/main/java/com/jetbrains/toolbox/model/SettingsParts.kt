/*
 * Serializable sections of the settings file. Most properties have defaults, so a key absent from
 * the input decodes to its default. ProjectSettings hides its timestamp and application behind
 * accessors and lets the application be replaced in place. ExperimentalSettings has its own
 * seen-mask constructor and static write function. These leave out default values unless the
 * encoder asks for them, and use FilterSpecSerializer for the nested filter.
 */
package com.jetbrains.toolbox.model

import c.b.d.Ht
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.Serializable

// The sections of the settings file (ToolboxSettings) that have no file of their own.

/** The general section: whether the program starts at login (BaseInstaller.setStartupEnabled applies it). */
@Serializable
data class GeneralSettings(val runAtLogin: Boolean = false)

/** The scheduler section: the keystore that the certificates the user trusts are added to. */
@Serializable
data class PropertyStore(var keystore: KeystoreFile? = null)

/** A keystore file and its password. */
@Serializable
data class KeystoreFile(val path: String? = null, val password: String? = null)

/**
 * Serialized by constant name, so renaming a constant changes what is written and read.
 */
@Serializable
enum class Theme { Light, Dark }

@Serializable
data class AppearanceSettings(val theme: Theme = Theme.Light)

/** Whether shell scripts are generated, and where. */
@Serializable
data class ShellScriptSettings(val enabled: Boolean = false, val location: String = "") {
    /**
     * Returns location unchanged, so despite the nullable return type the result is never null.
     */
    fun path(): String? = location
}

/** The user's order of the local (primary) and the manually installed (secondary) tools. */
@Serializable
data class ToolsSettings(
    val primaryEntries: MutableList<ApplicationChannel> = mutableListOf(),
    val secondaryEntries: MutableList<ApplicationChannel> = mutableListOf()
)

/** Settings of one project: whether it is shown, when it was opened and the tool it opens with. */
@Serializable
data class ProjectSettings(
    val isEnabled: Boolean = true,
    private val timestamp: String = "",
    private var application: ApplicationChannel? = null
) {
    /**
     * Takes the timestamp before the flag, the reverse of the primary order, and leaves the
     * application null.
     */
    constructor(timestamp: String, isEnabled: Boolean) : this(isEnabled, timestamp, null)

    /**
     * Builds a project bound to a tool: isEnabled is false, the timestamp keeps its default, and
     * the application is made from the two ids.
     */
    constructor(applicationId: String, channelId: String) : this(false, application = ApplicationChannel(applicationId, channelId))

    fun timestamp(): String = timestamp

    fun application(): ApplicationChannel? = application

    /**
     * This mutates the instance. Since application takes part in the data class's equals and
     * hashCode, changing it changes both.
     */
    fun setApplication(application: ApplicationChannel?) {
        this.application = application
    }
}

/**
 * Written and read by constant name; the order of constants is not part of the format.
 */
@Serializable
enum class ProxyMode { DISABLED, SYSTEM, AUTOMATIC, HTTP, SOCKS }

/** Proxy login; the password is kept in the keychain, not in the file. */
@Serializable
data class ProxyAuth(val login: String = "", var password: String? = null)

/**
 * Unlike ProxyConfig, which holds the port as text, the port here is an Int defaulting to 0. Every
 * property has a default, so an empty section decodes to a disabled proxy.
 */
@Serializable
data class ProxySettings(
    val enabled: Boolean = false,
    val mode: ProxyMode = ProxyMode.DISABLED,
    val host: String = "",
    val exclusions: String = "",
    val port: Int = 0,
    val auth: ProxyAuth = ProxyAuth(),
    val pacUrl: String = ""
)

/** The network section: proxy, SSL and certificate handling. */
@Serializable
data class NetworkSettings(
    val proxy: ProxySettings = ProxySettings(),
    val sslMode: String = "",
    val certificateMode: String = ""
)

/** The update filter of a channel: target product, lowest version, pinned build and skipped builds. */
@Serializable
data class FilterSpec(
    val targetId: String,
    val minVersion: BuildVersion,
    val build: BuildInfo? = null,
    val skippedUpdates: MutableList<String> = mutableListOf()
)

/** The experimental section: the update filter of the app itself, and whether it applies. */
@Serializable
data class ExperimentalSettings(val installation: FilterSpec? = null, val enabled: Boolean = false) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, installation: FilterSpec?, enabled: Boolean, serializationConstructorMarker: Ht?) : this(
        if (seen1 and 1 != 0) installation else null,
        if (seen1 and 2 != 0) enabled else false
    )

    /**
     * Encodes elements in declaration order: 0 is installation and 1 is enabled.
     */
    companion object {
        @JvmStatic
        fun write(self: ExperimentalSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A null installation is written only when the encoder asks for defaults. For example,
            // ExperimentalSettings(null, false) under a format that drops defaults writes no
            // elements at all.
            if (self.installation != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, FilterSpecSerializer, self.installation)
            }
            // false is the default, so it is written only when the encoder asks for defaults.
            if (self.enabled || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeBooleanElement(serialDesc, 1, self.enabled)
            }
        }
    }
}

/**
 * Delegates every call to FilterSpec's generated serializer, giving it a named object that other
 * serializers can reference.
 */
object FilterSpecSerializer : KSerializer<FilterSpec> by FilterSpec.serializer()
