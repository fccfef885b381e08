/*
 * Builds the kotlinx.serialization serializer for the sealed SessionInfo hierarchy by listing its
 * subclasses and the serializer for each one by hand. The file-level opt-in permits the internal
 * SealedClassSerializer constructor. The object also holds a private routine that XORs each
 * character with a key drawn from seven masks.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

object ServiceRegistry {

    private val key: String = ""

    // the serializers are hidden from other code, as generated ones are; the registry names them
    @Suppress("DEPRECATION_ERROR")
    fun createServiceProvider(): KSerializer<SessionInfo> {
        // The two arrays are paired by position, so the Nth serializer handles the Nth class. Both
        // hold 13 entries, and they must keep the same length and order or the constructor rejects
        // them or pairs the wrong types. key becomes the serial name of the polymorphic
        // descriptor.
        return SealedClassSerializer(
            key, SessionInfo::class,
            arrayOf<KClass<out SessionInfo>>(
                ServerEndpoint::class, ReleaseInfo::class, NameValue::class,
                AppState::class, FlagValue::class, ProductCatalog::class,
                Settings::class, TextValue::class, OptionsHolder::class,
                TrayPage::class, ConfigNodeHolder::class, PluginPage::class,
                StartupPage::class
            ),
            arrayOf<KSerializer<out SessionInfo>>(
                ServerEndpointSerializer, RecordSerializer, NameValueSerializer,
                UpdateHandler, ThemeHandler, ProductCatalogSerializer,
                SettingsSerializer, TextValueSerializer, OptionsHolderSerializer,
                TrayHandler, SessionStateSerializer, PluginHandler,
                ServiceRequestSerializer
            )
        )
    }

    // Single-character strings get an extra XOR before decoding.
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    // Decodes an XOR-obfuscated string with a position-dependent key.
    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 49
                1 -> 107
                2 -> 51
                3 -> 76
                4 -> 127
                5 -> 26
                else -> 83
            }
            // XOR with a fixed key undoes itself, so running the same seed over the output again
            // restores the input; the masks repeat every seven positions.
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
