/*
 * Declares the bridge between the native host's window and the program: host messages come in as
 * bytes, outgoing messages are polled as bytes, and resources are fetched by URL.
 */
package com.jetbrains.toolbox.entry

/**
 * What startToolbox hands the native host: the host passes each message of its window in, waits for the program's
 * messages to show, asks for resources, and ends at once when [shouldExitAfterInit] says the start had nothing to run.
 */
interface ToolboxPump {
    fun onMessageFromNative(msg: ByteArray)

    fun waitForMessageFromJVM(): ByteArray?

    fun getResource(url: String): ByteArray

    fun shouldExitAfterInit(): Boolean
}
