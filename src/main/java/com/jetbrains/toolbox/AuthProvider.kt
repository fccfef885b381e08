/*
 * Configures OAuthClient with fixed values from a private table and exposes its code exchange and
 * token refresh under other names.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccountTokens

/**
 * The account service's sign-in client: OAuthClient with this program's redirect address, client id and scopes, under
 * the names ServiceClient calls. Those fixed values are hidden strings, empty here like every string table.
 */
class AuthProvider(storage: TaskRunner, baseUrl: String) :
    OAuthClient(baseUrl, strings[0], strings[1], listOf(strings[2]), storage) {

    suspend fun exchangeCode(session: DownloadHost, callbackUrl: String): AccountTokens = handleCallback(session, callbackUrl)

    suspend fun refreshTokens(session: DownloadHost, refreshToken: String): AccountTokens = refreshToken(session, refreshToken)

    /**
     * Returns getClientId(), not the base URL passed to the constructor.
     */
    fun baseUrl(): String = getClientId()

    /** The address the browser hands back to this program, for the OS integration to route to it. */
    fun integrationSettings(): String = strings[0]

    private companion object {
        /**
         * Slot 0 serves both as the first OAuthClient argument and as the result of
         * integrationSettings.
         */
        private val strings: Array<String> = Array(3) { "" }
    }
}
