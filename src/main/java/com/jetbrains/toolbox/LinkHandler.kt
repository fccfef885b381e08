/*
 * Opens a build-list link. The list's address is read from the link's query, downloaded with the
 * stored settings' authentication, and parsed with signature and capability checks. Each build in
 * it is handed to the first handler that doesn't ignore it.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/** Opens a link to builds: loads the list it leads to, checks its signature and hands each build to [handlers]. */
class LinkHandler(
    private val verifier: CertChainVerifier,
    private val capabilities: CapabilityMap,
    private val settingsStore: SettingsStore,
    private val appState: TaskRunner,
    private val handlers: List<ItemHandler>,
    private val notifier: Notifier,
) {
    /** Each build goes to the first handler that doesn't leave it to the others; a failure is shown. */
    suspend fun handle(rawUrl: String) {
        // One progress covers the download and all handlers, and it is finished in finally.
        val progress = appState.createProgress(rawUrl, ProgressMode.INDETERMINATE, false)
        try {
            // the list's address is a parameter of the link, under a hidden name (empty here)
            val feed = FileUtils.parseQuery(URI(rawUrl))[""] ?: ErrorReporter.fail(rawUrl)
            // -1 and null pass no size or checksum expectation to the download.
            val (result, bytes) = DownloadHost(settingsStore).getBytesWithAuth(feed, null, -1, progress)
            // Any result other than a StatusReport fails, with the entry's name when the result is
            // a FileEntry.
            if (result !is StatusReport) ErrorReporter.fail(feed + " " + ((result as? FileEntry)?.name ?: result))
            // The verifier and capability map decide which builds the parsed list yields.
            for (item in ToolListParser(verifier, capabilities).parse(feed, bytes).serialFlags) {
                // An item every handler ignores is dropped. A handler that throws ends the loop
                // for all remaining items.
                handlers.firstOrNull { !it.isIgnored(item) }?.handleItem(item)
            }
        } catch (t: Throwable) {
            // Download, parse and handler failures all end here: the failure is logged with the
            // link and shown to the user.
            Logger.warn(t, rawUrl + " " + t.message)
            notifier.notifyError(t.message ?: rawUrl)
        } finally {
            progress.finish()
        }
    }
}

/** The router of incoming links under the name the start builds it by. */
typealias ImportHandler = UrlRouter

/** Links to another host than the app's own name a tool: the item installer opens them. */
typealias LinkerHandler = ItemInstaller

/** The app's links to builds are the link handler's. */
typealias ProtocolHandler = LinkHandler

/** The app's sign-in callback and action links are the service client's. */
typealias UrlActionHandler = ServiceClient

/** The router of incoming links under the name the UI controller uses. */
typealias UrlHandler = UrlRouter
