/*
 * Owns two event channels and exposes them only as read-only streams. install sends the show
 * request before the tray notice, and each notifier() call builds a new LogOnlyUiApi.
 */
package com.jetbrains.toolbox

/**
 * The native window and its tray icon, as the services see them. [install] asks for the window to be shown and
 * tells the services it was opened; [run] asks for the program to end (once its own updater has started). The
 * requests go out on [guiEvents], where SelfApi hands them to the host; desktop notifications of the host are logged
 * here, as the host is not part of this program.
 */
class UiApi {
    private val trayEvents = EventChannel<Unit>()
    private val guiEvents = EventChannel<Boolean>()

    /** The window was opened from the tray or a link. */
    fun trayEvents(): EventStream<Unit> = trayEvents

    /** true: show the window; false: end the program. */
    fun guiEvents(): EventStream<Boolean> = guiEvents

    suspend fun install() {
        guiEvents.send(true)
        trayEvents.send(Unit)
    }

    fun run() = guiEvents.send(false)

    fun notifier(): Notifier = LogOnlyUiApi()
}
