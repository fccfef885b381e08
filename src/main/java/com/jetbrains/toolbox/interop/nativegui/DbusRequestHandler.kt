/*
 * Builds the native GUI message pump and answers the requests that arrive over it.
 * startFromCommandLine wires the service graph. It then hands the resulting SelfApi to
 * createChannel, unless the installer handler reports that an update was already handled.
 * createChannel subscribes item and state update tasks that feed a bounded NativeMessage channel.
 * handleRequest switches on each request's command string and either calls SelfApi or replies on
 * the channel with FlatBuffers ToolboxMessage bytes from createTextResponse (payload type 1) or
 * createBinaryResponse (payload type 2). Command names, log text and resource names all come from
 * fixed positions in the file-level strings table.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AgreementCheck
import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.AppDirectoryManager
import com.jetbrains.toolbox.AppScope
import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.AppState
import com.jetbrains.toolbox.ApplicationInstaller
import com.jetbrains.toolbox.ApplicationTypeFilter
import com.jetbrains.toolbox.BaseInstaller
import com.jetbrains.toolbox.BaseRequest
import com.jetbrains.toolbox.CapabilityMap
import com.jetbrains.toolbox.CertChainVerifier
import com.jetbrains.toolbox.CommandLineOptions
import com.jetbrains.toolbox.CompositeFilter
import com.jetbrains.toolbox.ConfigFileHolder
import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.DiskUsageTracker
import com.jetbrains.toolbox.EventChannelRunner
import com.jetbrains.toolbox.EventSink
import com.jetbrains.toolbox.ExcludingFilter
import com.jetbrains.toolbox.FileSettingsRepository
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.HistoryProvider
import com.jetbrains.toolbox.ImportHandler
import com.jetbrains.toolbox.InstallerFactory
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.InstallerStateSync
import com.jetbrains.toolbox.ItemActionController
import com.jetbrains.toolbox.ItemCache
import com.jetbrains.toolbox.ItemCacheWriter
import com.jetbrains.toolbox.ItemDispatcher
import com.jetbrains.toolbox.ItemFileManager
import com.jetbrains.toolbox.ItemHandler
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.ItemLabelResolver
import com.jetbrains.toolbox.ItemListLoader
import com.jetbrains.toolbox.ItemModelBinder
import com.jetbrains.toolbox.ItemModelUpdater
import com.jetbrains.toolbox.ItemSource
import com.jetbrains.toolbox.JsonUtils
import com.jetbrains.toolbox.LicenseStore
import com.jetbrains.toolbox.LinkHandler
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.PairUpdater
import com.jetbrains.toolbox.PipelineStepHandler
import com.jetbrains.toolbox.ProcessHelper
import com.jetbrains.toolbox.ProjectSourceStore
import com.jetbrains.toolbox.RegistryEntryUpdater
import com.jetbrains.toolbox.Scheduler
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.SelfStateHelper
import com.jetbrains.toolbox.ServiceClient
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.TaskManager
import com.jetbrains.toolbox.TaskRunner
import com.jetbrains.toolbox.ToolRepository
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.VmOptionsPatcher
import com.jetbrains.toolbox.create
import com.jetbrains.toolbox.WindowItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.VH
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.TextPayload
import protocol.ToolboxMessage

// Handles incoming native messages and dispatches them to appropriate capability methods.

// Strings are stored encoded: length-prefixed segments of two blobs, each XOR-decoded with its own key.
private val strings: Array<String> = Array(66) { "" }
/**
 * Walks a blob as a run of length-prefixed segments. The first segment has a fixed length, and
 * after each segment the char at the current index gives the next segment's length as its code.
 * Each segment passes through xorCharsOf and then decodeString with that blob's key. Results fill
 * the 66 slots in order. When the index reaches the blob's length, the loop switches once to the
 * second blob, with its own first length and key, and stops when that one ends.
 */
private fun decodeStrings(): Array<String> = run {
    val decoded = arrayOfNulls<String>(66)
    var count = 0
    var blob = ""
    var length = "".length
    // Trace of the first pass: index goes from -1 to 0, the segment is blob[0, 17), and index
    // becomes 17. If 17 is below the length, blob[17].code is the next length, and the increment
    // at the top of the loop skips that length char before the next read.
    var segmentLength = 17
    var index = -1
    var key = 60
    var secondBlob = false
    while (true) {
        index++
        val segment = blob.substring(index, index + segmentLength)
        decoded[count++] = decodeString(key, xorCharsOf(segment))
        index += segmentLength
        if (index < length) {
            segmentLength = blob[index].code
            continue
        }
        // The flag lets the blob switch happen only once, so the loop ends after the second blob
        // is consumed.
        if (secondBlob) {
            break
        }
        blob = ""
        length = "".length
        // The second blob starts with a first segment of 13 chars and key 54, and index is reset
        // to -1 so the first read begins at 0.
        segmentLength = 13
        index = -1
        key = 54
        secondBlob = true
    }
    // The cast to a non-null array holds only if every one of the 66 slots was filled by the two
    // passes.
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/**
 * Compiled once from table entry 36; handleLines splits the path line with it into command
 * arguments.
 */
private val delimiterRegex = Regex(strings[36])

/** The file's functions under the name their callers give it. */
object DbusRequestHandler {
    // Each member forwards its arguments unchanged to the top-level package function of the same
    // name.
    fun startFromCommandLine(commandLine: CommandLineOptions): NativeMessagePump =
        com.jetbrains.toolbox.interop.nativegui.startFromCommandLine(commandLine)

    suspend fun handleRequest(channel: Channel<NativeMessage>, req: ToolboxMessage, api: SelfApi) =
        com.jetbrains.toolbox.interop.nativegui.handleRequest(channel, req, api)

    fun createTextResponse(id: String, type: String, data: String): NativeMessage =
        com.jetbrains.toolbox.interop.nativegui.createTextResponse(id, type, data)
}

/**
 * The capacity is 100, so send suspends once 100 messages are waiting. With a null api nothing is
 * subscribed, and the pump receives no pushed item or state updates.
 */
fun createChannel(api: SelfApi?): NativeMessagePump {
    val channel = Channel<NativeMessage>(100)
    api?.let {
        it.itemUpdates().subscribe(ItemHandlerTask(channel))
        it.stateUpdates().subscribe(StateHandlerTask(channel))
    }
    return NativeMessagePump(api, channel)
}

/**
 * The reply id is empty, so the message is a push carrying the item's content under type entry 43
 * and answers no request.
 */
private fun toResponse(f: WindowItem): NativeMessage = createTextResponse("", strings[43], f.content())

fun createChannelMessage(f: WindowItem): NativeMessage = toResponse(f)

/**
 * Construction order matters because each constructor receives objects built before it. The same
 * settingsStore, appState, settingsRepository and notifier instances are shared by nearly every
 * component.
 */
fun startFromCommandLine(commandLine: CommandLineOptions): NativeMessagePump {
    val entityFilter = CompositeFilter(ExcludingFilter(), ApplicationTypeFilter())
    val licenseStore =
        LicenseStore(FileUtils.resolveFile(ToolboxPaths.instance.cacheDir, strings[21]), commandLine.hasFlagE())
    val settingsStore = SettingsStore(FileUtils.resolveFile(ToolboxPaths.instance.cacheDir, strings[6]), licenseStore)
    val settingsRepository = FileSettingsRepository()
    val agreementCheck = AgreementCheck(licenseStore)
    val installer = UiApi()
    val notifier = Notifier.create(installer)
    val appDirectoryManager = AppDirectoryManager(settingsStore, notifier)
    val appState = TaskRunner()
    val serviceClient = ServiceClient(appState, settingsStore)
    val certChainVerifier = CertChainVerifier.create()
    val capabilityMap = CapabilityMap()
    capabilityMap.logCapabilities()
    val toolRepository = ToolRepository(
        certChainVerifier, capabilityMap, agreementCheck.getInstallId(), serviceClient, appState, settingsStore,
    )
    val selfStateHelper = SelfStateHelper(agreementCheck.getDeviceId(), settingsStore, appState)
    val itemSource = ItemSource(toolRepository)
    val taskManager = TaskManager(appState)
    val appContext = AppContext(
        appDirectoryManager, itemSource, settingsStore, settingsRepository, serviceClient, selfStateHelper,
    )
    val updateChecker = UpdateChecker(toolRepository, settingsStore, capabilityMap, strings[57])
    val updateManager = UpdateManager(
        toolRepository, appContext, appDirectoryManager, notifier, appState, taskManager, settingsStore,
        capabilityMap, selfStateHelper, updateChecker, installer,
    )
    val configFile = FileUtils.resolveFile(ConfigFileHolder.baseDir, strings[45])
    val handler = InstallerFactory.create(commandLine, configFile)
    // If handleUpdate returns true, startup stops here and returns a pump with no api. If it
    // throws, the error is only logged and the full startup continues.
    try {
        if (handler.handleUpdate(settingsStore)) {
            Logger.info(strings[13])
            return createChannel(null)
        }
    } catch (ex: Throwable) {
        Logger.error(ex, strings[29])
    }
    val updater = handler.createUpdater(settingsRepository, settingsStore)
    val eventSink = EventSink()
    val labelResolver = ItemLabelResolver(eventSink, settingsRepository)
    val itemCacheWriter = ItemCacheWriter(settingsStore, labelResolver)
    val historyProvider = HistoryProvider()
    val fileManager = ItemFileManager(historyProvider, appContext)
    val appInstaller = ApplicationInstaller(settingsRepository, appContext, appState)
    val dispatcher = ItemDispatcher(appContext, UiDispatchCallback(installer))
    // The pipeline steps are passed to ItemInstaller in this list order: updater, cache writer,
    // file manager, app installer, dispatcher.
    val pipelineSteps = listOf<PipelineStepHandler>(updater, itemCacheWriter, fileManager, appInstaller, dispatcher)
    val actionController = ItemActionController(settingsRepository, historyProvider)
    val actions = listOf(
        VmOptionsPatcher(settingsRepository),
        ItemModelBinder(),
        ItemModelUpdater(settingsStore, labelResolver),
        ItemListLoader(eventSink),
    )
    val projectSourceStore = ProjectSourceStore(ItemCache())
    // The registry updater is included only when AppSettings enables it; projectSourceStore is
    // always present.
    val registries = if (AppSettings.isRegistryUpdateEnabled()) {
        listOf(projectSourceStore, RegistryEntryUpdater(appContext))
    } else {
        listOf(projectSourceStore)
    }
    val pairUpdater = PairUpdater(registries, settingsStore)
    val scheduler = Scheduler(settingsStore, settingsRepository, historyProvider, appContext, serviceClient)
    val diskUsageTracker = DiskUsageTracker()
    // This subscribes pairUpdater to settings changes before ItemInstaller is created, so changes
    // published during its construction already reach it.
    settingsStore.changes().subscribe(InitStateHandler(pairUpdater))
    val itemInstaller = ItemInstaller(
        serviceClient, scheduler, entityFilter, appContext, toolRepository, pairUpdater, eventSink, notifier,
        appState, taskManager, settingsRepository, settingsStore, licenseStore, updateManager, updater,
        pipelineSteps, actionController, actions, selfStateHelper,
    )
    // ItemInstaller events go to several subscribers: state updates, disk usage and item counts
    // for the notifier.
    itemInstaller.events().subscribe(StateUpdateHandler(registries, eventSink, pairUpdater, diskUsageTracker))
    InstallerStateSync(eventSink, itemCacheWriter, settingsRepository, settingsStore, itemInstaller)
    itemInstaller.events().subscribe(CountItemsAction(notifier, itemInstaller))
    appState.events().subscribe(ScopeEventNotifier(notifier))

    val linkHandler = LinkHandler(
        certChainVerifier, capabilityMap, settingsStore, appState,
        listOf<ItemHandler>(updateManager, itemInstaller), notifier,
    )
    val importHandler = ImportHandler(itemInstaller, linkHandler, settingsStore, serviceClient, notifier)
    // Service client startup runs as a coroutine in AppScope, so this function does not wait for
    // it.
    AppScope.launch(ServiceClientStartup(serviceClient))
    val selfApi = SelfApi(
        itemInstaller,
        diskUsageTracker,
        taskManager,
        importHandler,
        serviceClient,
        agreementCheck,
        pairUpdater,
        handler,
        appState,
        updateManager,
        linkHandler,
        selfStateHelper,
        settingsStore,
        licenseStore,
        installer,
        commandLine,
    )
    // The pump is created before the tray icon and the later subscriptions, so those can already
    // push messages onto its channel.
    val handlerMessage = createChannel(selfApi)
    registerTrayIcon(installer, selfApi)
    AppScope.launch(SettingsInitializer(toolRepository, appContext, itemInstaller, settingsStore, licenseStore))
    EventChannelRunner(
        updateManager, settingsStore, itemInstaller, appState, taskManager, eventSink, EventChannelTick,
    )
    serviceClient.observeStatus().subscribe(EventPump(notifier, installer, toolRepository))
    settingsStore.changes().subscribe(
        AuthStateWatcher(handler, settingsStore, selfStateHelper, appDirectoryManager, appContext, itemInstaller),
    )
    installer.trayEvents().subscribe(TrayMenuHelper(itemInstaller, selfStateHelper))
    installer.guiEvents().subscribe(GuiPlatformHandler(selfStateHelper))

    // When the command line carries entries, EndpointPaths runs on the calling thread and blocks
    // until it finishes, before stale files are removed and the pump is returned.
    val args = commandLine.entries
    if (args.isNotEmpty()) {
        Logger.info(strings[19] + commandLine.entries.joinToString())
        runBlocking(block = EndpointPaths(commandLine, selfApi))
    }
    ProcessHelper.deleteStaleFiles()
    return handlerMessage
}

/**
 * Returns at once when the tray icon is disabled. The outer try only logs failures in building the
 * menu or loading the images. The inner try sends failures in creating or activating the
 * StatusNotifierItem to TrayFailureHandler, run blocking.
 */
private fun registerTrayIcon(uiApi: UiApi, api: SelfApi) {
    if (!AppSettings.isTrayIconEnabled()) return
    try {
        val menuItems = listOf(
            StatusNotifierItem.MenuItem(strings[32], TrayMenuItemListener(uiApi)),
            StatusNotifierItem.MenuItem(strings[53], ToolboxMenuItemListener(api)),
        )
        // Loads one icon per size from a resource path built as prefix entry 3, the size and
        // suffix entry 7. For example, size 22 becomes strings[3] + "22" + strings[7].
        val images = listOf(16, 22, 24, 32, 48, 64).map { size ->
            VH.a(size, size, SelfApi::class.java.getResourceAsStream("${strings[3]}${size}${strings[7]}"))
        }
        try {
            val item = StatusNotifierItem(
                strings[41],
                strings[0],
                IStatusNotifierItem.Category.ApplicationStatus,
                images,
                menuItems,
            )
            item.a(TrayActivateListener(uiApi))
            Logger.info(strings[63] + item)
        } catch (ex: Throwable) {
            runBlocking(block = TrayFailureHandler(ex, uiApi))
        }
    } catch (ex: Throwable) {
        Logger.error(ex, strings[25])
    }
}

/**
 * Only the second newline-separated line is used, as the argument path. A message with no newline
 * throws IndexOutOfBoundsException at parts[1].
 */
private suspend fun handleLines(msg: String, api: SelfApi) {
    val parts = msg.split("\n")
    parts[0]
    val path = parts[1]
    handleCommandArgs(delimiterRegex.split(path), api)
}

/**
 * Empty items and items equal to entry 49 are dropped. If at most one item remains and entry 30 is
 * absent from the raw list, a reply with id entry 42 and type entry 61 goes to the api's outgoing
 * channel and nothing else happens.
 */
private suspend fun handleCommandArgs(argsPart: List<String>, api: SelfApi) {
    val filtered = argsPart.filter { it.isNotEmpty() && it != strings[49] && !it.startsWith("") }
    if (filtered.size <= 1 && strings[30] !in argsPart) {
        api.outgoingMessages().send(createTextResponse(strings[42], strings[61], ""))
        return
    }
    // The first kept item is skipped and the rest go to handleUrl. For example, ["a", "b", "c"]
    // handles "b" and then "c".
    for (imp in filtered.drop(1)) {
        api.handleUrl(imp.replace("", ""))
    }
}

/**
 * Expects a text payload, but the assert is checked only when JVM assertions are enabled. The
 * payload is decoded as a BaseRequest. On a decode failure, an error reply of type entry 34 is
 * sent and execution is skipped. On success, api.execute's result is sent as type entry 37. If
 * execution throws, the exception message, or entry 64 when it is null, is sent as type entry 34.
 * Every reply carries req.id().
 */
private suspend fun handleJsonRequest(channel: Channel<NativeMessage>, req: ToolboxMessage, api: SelfApi) {
    val textPayload = TextPayload()
    val hasPayload = req.payloadType() == 1
    assert(hasPayload) { strings[40] }
    req.payload(textPayload)
    val payload = textPayload.value()
    val request = try {
        JsonUtils.json().decodeFromString(BaseRequest.serializer(), payload)
    } catch (ex: Throwable) {
        Logger.error(ex, strings[22] + payload)
        channel.send(createTextResponse(req.id(), strings[34], ex.message ?: strings[64]))
        null
    }
    if (request != null) {
        try {
            channel.send(createTextResponse(req.id(), strings[37], api.execute(request)))
        } catch (ex: Throwable) {
            Logger.warn(ex, strings[18] + req + strings[17] + ex.message)
            val message = ex.message ?: strings[64]
            channel.send(createTextResponse(req.id(), strings[34], message))
        }
    }
}

/**
 * Commands 51, 20 and 48 reply or forward and then return. Commands 27, 59, 35 and 4, and any
 * command not listed, fall through to the id check below.
 */
suspend fun handleRequest(channel: Channel<NativeMessage>, req: ToolboxMessage, api: SelfApi) {
    val messageType = req.command()

    when (messageType) {
        strings[51] -> {
            val payload = TextPayload()
            req.payload(payload)
            handleLines(payload.value(), api)
            return
        }
        strings[27] -> {
            val payload = TextPayload()
            req.payload(payload)
            api.handleUrl(payload.value())
        }
        strings[20] -> {
            // JSON requests run on Dispatchers.IO, so a blocking api.execute does not hold the
            // caller's dispatcher.
            withContext(Dispatchers.IO) { handleJsonRequest(channel, req, api) }
            return
        }
        strings[59] -> api.activate()
        strings[35] -> api.deactivate()
        strings[4] -> api.shutdown()
        strings[48] -> {
            val response = resolveResponse(req)
            channel.send(response)
            return
        }
    }

    val id = req.id()
    // Kotlin's error() always throws IllegalStateException. The reply actually sent is therefore
    // the catch branch's: type entry 52, with text entry 12 followed by the request, unless the
    // message is null. Ids without the entry 38 suffix get no reply here.
    if (id.endsWith(strings[38])) {
        try {
            channel.send(createTextResponse(req.id(), strings[37], error(strings[12] + req)))
        } catch (ex: Throwable) {
            Logger.warn(ex, strings[1] + req + strings[31] + ex.message)
            val message = ex.message ?: strings[28]
            channel.send(createTextResponse(req.id(), strings[52], message))
        }
    }
}

/**
 * FlatBuffers needs strings, vectors and inner tables finished before their parent table starts.
 * So the mime string and data vector come first, then the BinaryPayload table, then the id and
 * type strings, and only then the ToolboxMessage table. Payload type 2 tags the union as
 * BinaryPayload, and the message type is always entry 46.
 */
fun createBinaryResponse(id: String, mimeType: String, data: ByteArray): NativeMessage {
    val builder = FlatBufferBuilder()
    val mimeOffset = builder.createString(mimeType)
    val dataOffset = builder.createByteVector(data)
    BinaryPayload.startBinaryPayload(builder)
    BinaryPayload.addMimeType(builder, mimeOffset)
    BinaryPayload.addData(builder, dataOffset)
    val binaryOffset = BinaryPayload.endBinaryPayload(builder)
    val idOffset = builder.createString(id)
    val typeOffset = builder.createString(strings[46])
    ToolboxMessage.startToolboxMessage(builder)
    ToolboxMessage.addId(builder, idOffset)
    ToolboxMessage.addType(builder, typeOffset)
    ToolboxMessage.addPayloadType(builder, 2.toByte())
    ToolboxMessage.addPayload(builder, binaryOffset)
    builder.finish(ToolboxMessage.endToolboxMessage(builder))
    return NativeMessage(builder.sizedByteArray())
}

/**
 * Same build order as the binary form: id, type and value strings first, then the TextPayload
 * table, then the ToolboxMessage. Payload type 1 tags the union as TextPayload, which is the value
 * handleJsonRequest checks for.
 */
fun createTextResponse(id: String, type: String, data: String): NativeMessage {
    val builder = FlatBufferBuilder()
    val idOffset = builder.createString(id)
    val typeOffset = builder.createString(type)
    val strOffset = builder.createString(data)
    TextPayload.startTextPayload(builder)
    TextPayload.addValue(builder, strOffset)
    val textOffset = TextPayload.endTextPayload(builder)
    ToolboxMessage.startToolboxMessage(builder)
    ToolboxMessage.addId(builder, idOffset)
    ToolboxMessage.addType(builder, typeOffset)
    ToolboxMessage.addPayloadType(builder, 1.toByte())
    ToolboxMessage.addPayload(builder, textOffset)
    val finalOffset = ToolboxMessage.endToolboxMessage(builder)
    builder.finish(finalOffset)
    return NativeMessage(builder.sizedByteArray())
}

/**
 * Paths starting with entry 14 are looked up in DataUrlCache. A miss yields mime entry 54 with
 * empty bytes. Other paths load as classpath resources through AppScope's class, and `use` closes
 * the stream. A missing resource yields an empty mime type with empty bytes. Each branch returns
 * exactly one binary message carrying req.id().
 */
private fun resolveResponse(req: ToolboxMessage): NativeMessage {
    val payload = TextPayload()
    req.payload(payload)
    val path = payload.value()
    val response =
        if (path.startsWith(strings[14])) {
            val resolveImage = DataUrlCache.getDecodedImage(path)
            if (resolveImage != null) {
                createBinaryResponse(req.id(), resolveImage.name, resolveImage.data)
            } else {
                createBinaryResponse(req.id(), strings[54], ByteArray(0))
            }
        } else {
            val inputStream = AppScope::class.java.getResourceAsStream(path)
            val bs = inputStream?.use { it.readAllBytes() }
            if (bs != null) {
                createBinaryResponse(req.id(), mimeTypeFor(path), bs)
            } else {
                createBinaryResponse(req.id(), "", ByteArray(0))
            }
        }
    return response
}

/**
 * Matches the text after the last dot. A path without a dot is compared whole, since
 * substringAfterLast returns the whole string when the delimiter is missing. For example, "a/b.c"
 * is matched on "c", and unmatched extensions get entry 50.
 */
private fun mimeTypeFor(url: String): String = when (url.substringAfterLast('.')) {
    strings[15] -> strings[26]
    strings[16] -> strings[47]
    else -> strings[50]
}

/**
 * Only a one-char segment is changed: its single char is XORed with 0x30. Longer segments come
 * back unchanged, and an empty segment throws at arr[0].
 */
private fun xorCharsOf(s: String): CharArray {
    val arr = s.toCharArray()
    if (arr.size < 2) {
        arr[0] = (arr[0].code xor 0x30).toChar()
    }
    return arr
}

/**
 * Each char is XORed with key xor a mask picked by its position mod 7, so the mask pattern repeats
 * every seven chars. For example, position 8 gives 8 % 7 = 1 and uses mask 98. The result is
 * interned, so equal decoded strings share one instance.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    var i = 0
    while (i < chars.size) {
        val mask = when (i % 7) { 0 -> 40; 1 -> 98; 2 -> 4; 3 -> 45; 4 -> 36; 5 -> 41; else -> 48 }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
        i++
    }
    return String(chars).intern()
}
