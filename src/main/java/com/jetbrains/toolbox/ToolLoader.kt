/*
 * Turns a list of feed targets into one SettingsBundle. load opens one progress, one DownloadHost
 * session and one failure Toggle, runs each non-null request through
 * FeedDownloadStartContinuation, and merges the snapshots it collects. download fetches a feed
 * with auth and parses it with ToolListParser. It emits that feed's snapshot before the snapshots
 * of the feeds it names. A failing feed flips the shared Toggle instead of stopping the other
 * feeds, and the progress is finished even when loading throws.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Downloads the feeds, verifies and parses each one and the feeds it names, and merges them into one bundle.
 * A feed that can't be had or read is left out.
 */
class ToolLoader(
    private val verifier: CertChainVerifier,
    private val capabilities: CapabilityMap,
    serviceClient: ServiceClient,
    private val settingsStore: SettingsStore,
    private val tasks: TaskRunner,
) {
    suspend fun load(requests: List<NamedTarget?>, visibleProgress: Boolean): SettingsBundle {
        // visibleProgress only picks the mode; a progress is created and finished either way.
        val mode = if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN
        val progress = tasks.createProgress(requests.filterNotNull().joinToString { it.name }, mode, false)
        val session = DownloadHost(settingsStore)
        val failed = Toggle()
        try {
            // distinctBy keeps the first snapshot for each entityName. A feed named by two
            // parents, e.g. A and C both naming B, is therefore merged only once.
            val snapshots = requests.filterNotNull().flatMap { request ->
                FeedDownloadStartContinuation(this, progress, session, failed).invokeSuspend(request).toList()
            }.distinctBy { it.entityName }
            // Logs the number of kept snapshots against the number of requests (nulls counted) and
            // whether any feed failed.
            Logger.info("${snapshots.size}/${requests.size} ${failed.enabled}")
            // Flags and applications are de-duplicated by equality. Property maps are folded left
            // to right with PropertyMap's plus, starting from an empty map.
            return SettingsBundle(
                snapshots.flatMap { it.details.serialFlags }.distinct(),
                snapshots.flatMap { it.details.applications }.distinct(),
                snapshots.fold(PropertyMap()) { map, snapshot -> map + snapshot.details.propertyMap },
            )
        } finally {
            progress.finish()
        }
    }

    /** The snapshot of the feed [item], then those of the feeds it names. [toggle] is set when one fails. */
    suspend fun download(item: NamedTarget, progress: Delayer, source: HttpDownloader, toggle: Toggle): Flow<NamedItemSnapshot> =
        flow {
            val (result, bytes) = source.getBytesWithAuth(item.name, null, -1, progress)
            val snapshot = try {
                // Any result other than a StatusReport counts as a failure. The message names the
                // item and either the FileEntry's name or the result itself. This call sits inside
                // the try, so whatever it throws is caught below.
                if (result !is StatusReport) ErrorReporter.fail(item.name + " " + ((result as? FileEntry)?.name ?: result))
                ToolListParser(verifier, capabilities).parse(item.name, bytes)
            } catch (t: Throwable) {
                Logger.warn(t, item.name + " " + t.message)
                toggle.enabled = true
                null
            }
            if (snapshot != null) {
                emit(NamedItemSnapshot(item.name, result.toString(), snapshot))
                // Nested feeds follow their parent depth first. Each goes through its own
                // continuation, sharing the same progress, source and toggle.
                for (nested in snapshot.associatedTargets) {
                    emitAll(FeedDownloadContinuation(this@ToolLoader, progress, source, toggle).invokeSuspend(nested))
                }
            }
        }
}

/** Reads one feed: checks its signature, then takes its products, patches, nested feeds and properties. */
class ToolListParser(private val verifier: CertChainVerifier, private val capabilities: CapabilityMap) {
    fun parse(resourceName: String, bytes: ByteArray): ItemSnapshot {
        val content = verifier.verifySignature(bytes)
        // jsonObject throws IllegalArgumentException when the root of the verified content is not
        // a JSON object.
        val json: JsonObject = JsonUtils.json().parseToJsonElement(String(content, Charsets.UTF_8)).jsonObject
        return ItemSnapshot(
            resourceName,
            CatalogParser.readItems(json),
            CatalogParser.readProducts(json, capabilities),
            CatalogParser.parseVisibleApplications(json),
            PropertyMap(CatalogParser.readStringMap(json)),
        )
    }
}

typealias HttpDownloader = DownloadHost
typealias Downloader = DownloadHost
