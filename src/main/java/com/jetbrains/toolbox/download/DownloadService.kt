/*
 * Builds an Authorization header value from the account selected in the settings. An empty account
 * label makes ifEmpty return null straight from the function. Otherwise ServiceClient fetches or
 * refreshes that account's tokens, and the result is the token type and access token joined by one
 * space. Any throw there is logged with the item's URL and yields null.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.DownloadHost
import com.jetbrains.toolbox.ServiceClient
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.model.DownloadableItem
import org.tinylog.kotlin.Logger

/** What a download needs beside its URL. */
object DownloadService {
    /**
     * The Authorization header for downloading [item]: that of the selected vendor account, or null when none is
     * selected or its tokens can't be had.
     */
    suspend fun authorizationHeader(
        item: DownloadableItem,
        session: DownloadHost,
        serviceClient: ServiceClient,
        settingsStore: SettingsStore,
    ): String? {
        val account = settingsStore.getSettings().account.label.ifEmpty { return null }
        return try {
            val tokens = serviceClient.getOrRefreshAccount(session, account).tokens
            "${tokens.tokenType} ${tokens.accessToken}"
        } catch (t: Throwable) {
            Logger.warn(t, item.url() + " " + t.message)
            null
        }
    }
}
