/*
 * Declares the sealed, serializable base of session events, a type alias for it, and small objects
 * whose single functions all return the companion's one constant.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Base of the events sent to the UI (ServiceRegistry builds their serializer). Its companion holds the control-flow
 * flags left by the obfuscation: each only chooses between the normal path (a non-null value) and a dead one.
 */
@Serializable
sealed class SessionInfo {
    companion object {
        /**
         * Every companion function below returns this same constant, so their results never differ
         * from one another.
         */
        private const val FLAG: String = ""

        fun marker(): String? = FLAG
        fun defaultValue(): String? = FLAG
        fun currentPid(): String? = FLAG
        fun current(): String? = FLAG
        fun getVersionTag(): String? = FLAG
        fun getProduct(): String? = FLAG
        fun version(): String? = FLAG
        fun flag(): String? = FLAG
        fun currentSession(): String? = FLAG
        fun ensureLinux(): String? = FLAG
        fun token(): String? = FLAG
        fun flowToken(): String? = FLAG
        fun sessionId(): String? = FLAG
        fun getSessionId(): String? = FLAG
        fun getSessionInfo(): String? = FLAG
        fun getRestartToken(): String? = FLAG
        fun sessionHash(): String? = FLAG
    }
}

/**
 * ShortcutManager reaches the companion through this alias as AppInfo.getProduct().
 */
typealias AppInfo = SessionInfo

internal object FlowGuard {
    /**
     * FlowGuard, FlowMarker, ControlFlag and BundleLocator all forward to marker(), so they return
     * the same constant too.
     */
    fun token(): String? = SessionInfo.marker()
}

internal object FlowMarker {
    fun value(): String? = SessionInfo.marker()
}

internal object ControlFlag {
    fun current(): String? = SessionInfo.marker()
}

internal object BundleLocator {
    fun findBundlePath(): String? = SessionInfo.marker()
}
