/*
 * Serializable upload records and plain data classes for installed tools. MetricsReport carries
 * its events in MetricsChunk lists, next to the recorder, product and installation id. LocalEntry
 * and ProviderDetails describe a tool and what installed it, with nested classes for each part.
 * ToolboxVersion.accepts orders versions through Version and breaks ties by build number.
 */
package com.jetbrains.toolbox.model

import java.io.File
import kotlinx.serialization.Serializable

// The records of usage statistics that UsageReporter keeps and uploads.

/** A usage statistics event: the group (id and version) and the counter or state event, with the session's data. */
internal typealias UsageEvent = SessionInfo

/**
 * Alias only: an event group is a KeyValuePair.
 */
internal typealias EventGroup = KeyValuePair

/** The allowed events and event data of a statistics group. */
typealias GroupFilter = RuleSet

/**
 * One chunk of the upload; its events keep their list order when serialized.
 */
@Serializable
internal data class MetricsChunk(val events: List<UsageEvent>)

/** The upload: the events in chunks, with the recorder, the product and the installation id. */
@Serializable
internal data class MetricsReport(
    val recorder: String,
    val product: String,
    val installationId: String,
    val chunks: List<MetricsChunk>
)

/** A tool installed on this machine, as the daily statistics count it. */
data class LocalEntry(
    val installation: Installation,
    val details: Details,
    val product: Product,
    val providerDetails: ProviderDetails? = null,
    val isExternal: Boolean = false
) {
    /**
     * Not serializable; it keeps the directory as a java.io.File.
     */
    data class Installation(val directory: File)

    data class Details(val ide: Ide? = null)

    data class Ide(val buildNumber: String? = null, val version: String? = null)

    data class Product(val code: String, val version: String)
}

/** What installed a tool: the app (its version and source), or a remote development back end. */
data class ProviderDetails(
    val toolbox: Provider = Provider(),
    val remoteDevVersion: String? = null,
    val isRemote: Boolean = false
) {
    /**
     * The default version has empty text and build 0. Version("") has no parts, so it compares
     * equal to "0".
     */
    data class Provider(val version: ToolboxVersion = ToolboxVersion("", 0), val source: Source? = null)

    data class Source(val name: String)
}

/** A version of the app: its version, build and release label. */
data class ToolboxVersion(val version: String, val build: Int, val label: String = "") {
    /** Whether [other] is this version or a later one. */
    fun accepts(other: ToolboxVersion): Boolean {
        // && binds tighter than ||, so the build decides only on a version tie. For example, this
        // ("2024.1", 100) accepts ("2024.1.0", 100), because the versions tie and 100 >= 100. It
        // rejects ("2024.1", 99) and accepts ("2024.2", 1).
        val byVersion = Version(other.version).compareTo(Version(version))
        return byVersion > 0 || byVersion == 0 && other.build >= build
    }
}
