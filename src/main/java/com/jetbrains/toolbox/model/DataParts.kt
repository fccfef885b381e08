/*
 * Collects small model types used across the model: per-channel settings, feed item references,
 * string list pairs, repository addresses, capability values, statistics rules and events, and
 * account tokens. Several of them carry explicit deserialization constructors and write functions,
 * so their encoding rules show here. Required fields fail when they are absent, and ListPair
 * leaves out empty lists unless defaults are requested. Url parses a repository address either as
 * a URI or, failing that, in the user@host:path form.
 */
package com.jetbrains.toolbox.model

import c.b.d.Ht
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject
import java.time.Instant

// Small data classes that the model's files name and that have no file of their own.

/** Settings of one channel of a tool, kept in a file per channel. */
@Serializable
data class ApplicationInfo(
    private var customName: String? = null,
    private var source: FilterSpec? = null,
    private var enabled: Boolean = true,
    var locations: List<NameEntry> = emptyList(),
    var activeBuild: String? = null,
    private var runAsAdministrator: Boolean = false
) {
    /**
     * Same value as getCustomName(); null when no custom name is set.
     */
    val name: String? get() = customName

    /** Whether the tool is launched elevated (Windows); a channel without such a setting runs as the user. */
    fun runsAsAdministrator(): Boolean = runAsAdministrator

    val isEnabled: Boolean get() = enabled

    fun getCustomName(): String? = customName

    /**
     * Sets the custom name; passing null clears it.
     */
    fun setValue(value: String?) {
        customName = value
    }

    fun filterSpec(): FilterSpec? = source

    fun setSource(source: FilterSpec) {
        this.source = source
    }

    /**
     * The call below names both source and customName, which only the generated copy accepts, so
     * it does not call this overload again. All other fields are kept.
     */
    fun copy(source: FilterSpec): ApplicationInfo = copy(source = source, customName = customName)

    fun setFlag(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setItems(locations: List<NameEntry>) {
        this.locations = locations
    }
}

/** A location named in a channel's settings. */
@Serializable
data class NameEntry(val path: String)

object ApplicationInfoSerializer : KSerializer<ApplicationInfo> by ApplicationInfo.serializer()

/** A feed item's reference, four strings in the order of ItemSerializer. */
@Serializable
data class Item(val first: String, val second: String, val third: String, val fourth: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, first: String?, second: String?, third: String?, fourth: String?, serializationConstructorMarker: Ht?) :
        this(first!!, second!!, third!!, fourth!!)

    /**
     * writeSelf always writes all four strings, at indices 0 to 3 in declaration order. The
     * deserialization constructor above throws a NullPointerException if any field was not read,
     * whatever seen1 says.
     */
    companion object {
        @JvmStatic
        fun writeSelf(self: Item, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.first)
            output.encodeStringElement(serialDesc, 1, self.second)
            output.encodeStringElement(serialDesc, 2, self.third)
            output.encodeStringElement(serialDesc, 3, self.fourth)
        }
    }
}

/** Two string lists. */
@Serializable
data class ListPair(val first: List<String> = emptyList(), val second: List<String> = emptyList()) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, first: List<String>?, second: List<String>?, serializationConstructorMarker: Ht?) :
        this(first ?: emptyList(), second ?: emptyList())

    companion object {
        @JvmStatic
        fun write(self: ListPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // An empty list is written only when the encoder asks for defaults. With defaults off,
            // first = [] and second = ["a"] write only element 1, and decoding then fills first
            // with the empty default.
            if (self.first.isNotEmpty() || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeSerializableElement(serialDesc, 0, ListSerializer(String.serializer()), self.first)
            }
            if (self.second.isNotEmpty() || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, ListSerializer(String.serializer()), self.second)
            }
        }
    }
}

@Serializable
enum class VcsType { Git }

/** A parsed repository address: `scheme://user@host:port/path` or the scp form `user@host:path`. */
class Url(url: String) {
    private val protocol: String
    private val host: String?
    private val port: Int
    private val path: String?

    init {
        // A string that java.net.URI rejects becomes null here instead of throwing.
        val uri = runCatching { java.net.URI(url) }.getOrNull()
        // Unparseable, opaque or relative addresses take the scp form. "user@host:dir/repo" gives
        // host "host", path "dir/repo", an empty protocol and port -1. Without '@', the whole
        // string is parsed the same way.
        if (uri == null || uri.isOpaque || !uri.isAbsolute) {
            // scp form: no protocol, the path follows the first ':'
            val rest = url.substringAfter('@')
            protocol = ""
            // With no ':', the whole rest becomes the host and path stays null. An empty host
            // becomes null.
            host = rest.substringBefore(':', rest).ifEmpty { null }
            port = -1
            path = if (rest.contains(':')) rest.substringAfter(':') else null
        } else {
            // An absolute URI always has a scheme. host is null when the authority is not a plain
            // host, and port is -1 when none is given.
            protocol = uri.scheme
            host = uri.host
            port = uri.port
            path = uri.path
        }
    }

    fun protocol(): String = protocol

    fun host(): String? = host

    fun port(): Int = port

    fun path(): String? = path
}

/**
 * A capability's value is either an IntValue or a StringValue; the sealed class lets a when over
 * them be exhaustive.
 */
sealed class CapabilityValue

data class IntValue(val value: Int) : CapabilityValue()

data class StringValue(val value: String) : CapabilityValue()

/** Statistics whitelist rules of one group. */
@Serializable
data class RuleSet(
    val whitelist: List<String> = emptyList(),
    val eventSpecificAllow: JsonObject = JsonObject(emptyMap()),
    val enums: JsonObject = JsonObject(emptyMap()),
    val regexp: JsonObject = JsonObject(emptyMap())
)

/** A usage statistics event: its name and data; EventPayloadSerializer writes it as JSON. */
@Serializable(with = EventPayloadSerializer::class)
sealed class EventPayload {
    abstract val name: String
    /**
     * data is a var, so an event's payload can be replaced after the event is created.
     */
    abstract var data: JsonObject
}

/** A state event. */
@Serializable
data class StateEvent(
    override val name: String,
    override var data: JsonObject = JsonObject(emptyMap()),
    val value: String = ""
) : EventPayload()

/** A counter event. */
@Serializable
data class EventDataPayload(
    override val name: String,
    override var data: JsonObject = JsonObject(emptyMap()),
    val count: Int = 1
) : EventPayload()

typealias CounterEvent = EventDataPayload

/** The token response of the account service. */
@Serializable
data class AccountTokens(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val idToken: String? = null,
    val tokenType: String? = null,
    val error: String? = null,
    val expiresIn: Long? = null,
    var expiresAt: Long = 0
)

typealias AuthTokens = AccountTokens

object AccountTokensSerializer : KSerializer<AccountTokens> by AccountTokens.serializer()

/** A signed-in account: the user and the tokens. */
@Serializable
data class AuthInfo(val credentials: UserCredentials, val tokens: AccountTokens) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, credentials: UserCredentials?, tokens: AccountTokens?, serializationConstructorMarker: Ht?) :
        this(credentials!!, tokens!!)

    /**
     * Compares the current epoch second with expiresAt, counting the token as expired from the
     * second it equals expiresAt. So expiresAt 1000 is expired at 1000, and the default 0 always
     * reads as expired.
     */
    fun isExpired(): Boolean = Instant.now().epochSecond >= tokens.expiresAt

    val id: String get() = credentials.id

    val name: String? get() = credentials.fullName

    companion object {
        @JvmStatic
        fun writeSelf(self: AuthInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Credentials and tokens are always both written, credentials at index 0 and tokens at
            // index 1. The deserialization constructor above requires both and throws a
            // NullPointerException if either is missing.
            output.encodeSerializableElement(serialDesc, 0, UserCredentialsSerializer, self.credentials)
            output.encodeSerializableElement(serialDesc, 1, AccountTokensSerializer, self.tokens)
        }
    }
}

typealias AccountRecord = AuthInfo
