package com.jetbrains.toolbox

/**
 * What a link to builds needs: their signature check, the capabilities, and the [handlers] that take them.
 * No caller asks anything of it yet.
 */
class LinkHandler(
    private val verifier: CertChainVerifier,
    private val capabilities: CapabilityMap,
    private val settingsStore: SettingsStore,
    private val appState: TaskRunner,
    private val handlers: List<ItemHandler>,
    private val notifier: Notifier,
)

/** Opens the links that name a tool rather than the app: a project to open or clone in that tool. */
class ImportHandler(
    private val installer: ItemInstaller,
    private val linkHandler: LinkHandler,
    private val settingsStore: SettingsStore,
    private val serviceClient: ServiceClient,
    private val notifier: Notifier,
) {
    suspend fun sendToAddress(rawUrl: String) = ProjectLinkHandler(installer, rawUrl).handle()
}

/** The handler of links to another host than the app's own, under the name UrlRouter uses. */
typealias LinkerHandler = ImportHandler

/** The app's sign-in callback and action links are the service client's. */
typealias ProtocolHandler = ServiceClient
typealias UrlActionHandler = ServiceClient

/** The router of incoming links under the name the UI controller uses. */
typealias UrlHandler = UrlRouter
