/*
 * Declares small serializable UI events, most extending SessionInfo, plus aliases and KSerializer
 * singletons for them. TextValue and ServiceRequest each pair a deserialization constructor with a
 * static writer. The constructor takes a seen-field mask and nullable fields; the writer emits
 * each field by element index. The two must agree on field order.
 */
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

// The events SelfApi sends to the UI that have no file of their own, and the serializers ServiceRegistry pairs with
// the events.

/** An event carrying one text. */
@Serializable
data class TextValue(val value: String) : SessionInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ht?) : this(value!!)

    companion object {
        @JvmStatic
        fun write(self: TextValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.value)
        }
    }
}

/** The outcome of an action the UI waits for: whether it succeeded, and its message. */
@Serializable
data class FlagValue(val success: Boolean, val message: String) : SessionInfo()

typealias SettingsData = FlagValue

/** The tray's page of the UI. */
@Serializable
class TrayPage : SessionInfo()

/** A page of the UI that the app's messages are shown on. */
@Serializable
class PluginPage : SessionInfo()

/** A message for the UI, shown on the page [context]. */
@Serializable
data class ServiceRequest(val context: PluginPage, val value: String) : SessionInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, context: PluginPage?, value: String?, serializationConstructorMarker: Ht?) :
        this(context!!, value!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: ServiceRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // context is written at index 0 as a nested structure through PluginPage's serializer,
            // and value at index 1 as a plain string.
            output.encodeSerializableElement(serialDesc, 0, PluginPage.serializer(), self.context)
            output.encodeStringElement(serialDesc, 1, self.value)
        }
    }
}

typealias StartupPage = ServiceRequest

/** A server certificate waiting for the user's trust. */
typealias ScopeUpdate = ServerEndpoint

/** The settings as the UI shows them. */
typealias IAgentsState = SettingsRequest

/**
 * Each of these objects forwards every KSerializer member to the type's generated serializer. It
 * adds a fixed name but no behavior.
 */
object UpdateHandler : KSerializer<AppState> by AppState.serializer()

object ThemeHandler : KSerializer<FlagValue> by FlagValue.serializer()

object TrayHandler : KSerializer<TrayPage> by TrayPage.serializer()

object PluginHandler : KSerializer<PluginPage> by PluginPage.serializer()

object SessionStateSerializer : KSerializer<ConfigNodeHolder> by ConfigNodeHolder.serializer()
