/*
 * Manages signed-in accounts for the service: per-account token records are kept as one JSON
 * object in the keychain and mirrored into the settings store, and expired tokens are renewed
 * through a lazily created AuthProvider. A sign-in arrives through handleProtocolUrl, which
 * exchanges the URL for tokens, fetches account info, saves the record, makes it active and then
 * calls refreshState. refreshState resolves the active account through getOrRefreshAccount and
 * fetches its profile with an authorization header, caching it in accountState. Results reach
 * listeners through two event channels: a success flag with a message for sign-in attempts, and a
 * bare signal whenever the cached profile changes.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.jetbrains.toolbox.auth.AccountInfo
import com.jetbrains.toolbox.auth.AccountRecord
import com.jetbrains.toolbox.auth.AuthTokens
import com.jetbrains.toolbox.FileUtils.parseJson as parseJsonObject
import com.jetbrains.toolbox.JsonUtils.asString as stringValue
import com.jetbrains.toolbox.JsonUtils.emptyObject as emptyJsonObject
import com.jetbrains.toolbox.JsonUtils.json as jsonFormat
import com.jetbrains.toolbox.fail as raiseError
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.tinylog.kotlin.Logger

/**
 * clientId is the keychain key under which the account's user name is stored and cleared.
 */
open class ServiceClient(
    private val storage: TaskRunner,
    private val stateStore: SettingsStore,
    private val clientId: String = strings[11]
) {
    /**
     * The provider is built only on the first await, on the IO dispatcher and in GlobalScope, so
     * it is not cancelled with any caller; every later await shares the same instance, and a
     * construction failure is rethrown by every await.
     */
    private val tokenProvider: Deferred<AuthProvider> = GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) { AuthProvider(storage, authEndpoint()) }
    /**
     * Last fetched profile; refreshState and logout fire an update only when this value actually
     * changes.
     */
    private var accountState: JsonObject = emptyJsonObject()
    
    /**
     * Carries a success flag and a user-facing message for each sign-in attempt made through
     * handleProtocolUrl.
     */
    private val statusEvents = EventChannel<Pair<Boolean, String>>()
    private val reloadEvents = EventChannel<Unit>()
    private val updateEvents = EventChannel<Unit>()
    
    /**
     * Any failure, including failure to build the provider, is logged and swallowed, so callers
     * never see an exception from here.
     */
    suspend fun syncOsIntegration(osIntegrationManager : BaseInstaller) {
        try {
            val provider = tokenProvider.await()
            osIntegrationManager.writeStateFile(provider.integrationSettings())
        } catch (throwable: Throwable) {
            Logger.warn(throwable)
        }
    }
    
    /**
     * Clears the user name, the stored records, the in-memory accounts and the active account. The
     * update event fires only if a profile was cached, so a second logout in a row fires nothing.
     */
    suspend fun logout() {
        clearUserName(clientId)
        stateStore.getKeychain().storePassword(strings[37], emptyJsonObject())
        stateStore.updateAccounts(mutableMapOf())
        stateStore.applySettings { it.withoutActiveAccount() }
        if (accountState.isNotEmpty()) {
            accountState = emptyJsonObject()
            updateEvents.fire()
        }
    }
    
    /**
     * The account is made active first because refreshState reads the active label from settings.
     * On any failure the previous label is restored and the error is rethrown.
     */
    suspend fun authenticateAccount(account: String) {
        val previousAccount = stateStore.getSettings().account.label
        stateStore.applySettings { it.withActiveAccount(account) }
        val context = DownloadHost(stateStore)
        try {
            val renewed = getOrRefreshAccount(context, account)
            saveAccountName(context, renewed.tokens)
            refreshState()
        } catch (error: Throwable) {
            // Switch back to the account that was active before
            stateStore.applySettings { it.withActiveAccount(previousAccount) }
            throw error
        }
    }
    
    /**
     * A ToolboxException is reported as a failed status and not rethrown, while any other error
     * sends a generic failure status and is then raised again. A record whose id already exists
     * replaces the stored one.
     */
    suspend fun handleProtocolUrl(protocolUrl: String) {
        val context = DownloadHost(stateStore)
        try {
            val provider = tokenProvider.await()
            val tokenResponse = provider.exchangeCode(context, protocolUrl)
            val tokenSet = requestAccessToken(context, tokenResponse)
            val updated = loadAccounts()
            val result = AccountRecord(tokenSet, tokenResponse)
            updated[result.id] = result
            // The keychain is written before the in-memory accounts, so the stored copy already
            // holds the new record when settings change.
            stateStore.getKeychain().storePassword(strings[37], accountsToJson(updated))
            stateStore.updateAccounts(updated)
            saveAccountName(context, tokenResponse)
            stateStore.applySettings { it.withActiveAccount(result.id) }
            refreshState()
            statusEvents.send(true to "${strings[34]}${result.name}${strings[1]}${result.id})")
        } catch (toolboxError: ToolboxException) {
            val message = toolboxError.message ?: strings[48]
            Logger.warn(toolboxError, message)
            statusEvents.send(false to message)
        } catch (error: Throwable) {
            val message = error.message ?: strings[46]
            Logger.error(error, message)
            statusEvents.send(false to strings[24])
            raiseError(message)
        }
    }
    
    /**
     * Throws if there is no active account or its tokens cannot be renewed. JsonObject equality
     * compares content, so refetching an identical profile fires nothing.
     */
    suspend fun refreshState() {
        val context = DownloadHost(stateStore)
        val account = stateStore.getSettings().account.label
        val record = getOrRefreshAccount(context, account)
        val tokenSet = record.tokens
        val profile = requestProfile(context, tokenSet)
        if (accountState != profile) {
            accountState = profile
            updateEvents.fire()
        }
    }
    
    fun reloadAccounts() {
        val accounts = loadAccounts()
        stateStore.updateAccounts(accounts)
    }
    
    fun observeStatus(): EventStream<Pair<Boolean, String>> = statusEvents.stream()
    
    fun observeUpdates(): EventStream<Unit> = updateEvents.stream()
    
    /**
     * For example, tokenType "Bearer" and accessToken "abc" give "Bearer abc".
     */
    private fun authorizationHeader(tokens: AuthTokens) = "${tokens.tokenType} ${tokens.accessToken}"
    
    /**
     * Fails if the label is empty, no accounts are stored or the label is unknown. A record that
     * is unexpired is returned as is unless forceRenew is set. Otherwise the refreshed tokens are
     * persisted before the expiry check, so a still-expired result is saved and then raised. Every
     * error inside the try, including that one, is rewrapped with the catch's message.
     */
    suspend fun getOrRefreshAccount(
        session: DownloadHost,
        account: String,
        forceRenew: Boolean = false
    ): AccountRecord {
        if (account.isEmpty()) {
            raiseError(strings[14])
        }
        val accounts = loadAccounts()
        if (accounts.isEmpty()) {
            raiseError(strings[15])
        }
        val record = accounts[account]
            ?: raiseError(strings[2] + account + strings[3])
        val tokenSet = record.tokens
        if (!record.isExpired() && !forceRenew) {
            return record
        }
        Logger.warn(strings[19] + account + strings[43])
        // The null check lets refreshToken be passed below as non-null.
        if (tokenSet.refreshToken == null) {
            raiseError(strings[41])
        }
        try {
            val refreshed = tokenProvider.await().refreshTokens(session, tokenSet.refreshToken)
            val updated = record.copy(tokens = refreshed)
            accounts[account] = updated
            stateStore.getKeychain().storePassword(strings[37], accountsToJson(accounts))
            stateStore.updateAccounts(accounts)
            if (updated.isExpired()) {
                raiseError(strings[9] + refreshed.expiresAt + strings[32])
            }
            return updated
        } catch (error: Throwable) {
            raiseError(strings[23] + (error.message ?: ""), error)
        }
    }
    
    /**
     * An empty keychain value yields an empty map. Otherwise each member of the stored object is
     * decoded as an AccountRecord keyed by the member name, and malformed JSON throws. The map is
     * mutable so callers can insert or replace records.
     */
    private fun loadAccounts(): MutableMap<String, AccountRecord> {
        val payload = stateStore.getKeychain().getPassword(strings[28])
        if (payload.isEmpty()) {
            return mutableMapOf()
        }
        return jsonFormat().parseToJsonElement(payload)
                .jsonObject
                .map { (name, value) ->
                    name to jsonFormat().decodeFromJsonElement(AccountRecord.serializer(), value)
                }
                .toMap()
                .toMutableMap()
    }
    
    private fun endpoint(): String = strings[4]
    
    /**
     * The hidden task is completed once the download returns, before the status is checked. A
     * failed status raises an error that carries the status name.
     */
    internal suspend fun requestProfile(session: DownloadHost, tokens: AuthTokens): JsonObject {
        val task = storage.startTask(strings[10], TaskVisibility.HIDDEN)
        val (status, profileFile) = session.getBytesWithAuth(
            endpoint() + strings[18],
            null,
            -1L,
            task,
            authorizationHeader(tokens)
        )
        task.complete()
        if (status is DownloadFailure) {
            raiseError(strings[12] + status.name)
        }
        return parseJsonObject(profileFile, strings[5])
    }
    
    /**
     * The URL is built from the provider's base URL, and the body is decoded as UTF-8 JSON into
     * AccountInfo.
     */
    internal suspend fun requestAccessToken(session: DownloadHost, tokens: AuthTokens): AccountInfo {
        val task = storage.startTask(strings[27], TaskVisibility.HIDDEN)
        val (status, tokenResponseFile) = session.getBytesWithAuth(
            tokenProvider.await().baseUrl() + strings[22],
            null,
            -1L,
            task,
            authorizationHeader(tokens)
        )
        task.complete()
        if (status is DownloadFailure) {
            raiseError(strings[47] + status.name)
        }
        return jsonFormat().decodeFromString(
            AccountInfo.serializer(),
            String(tokenResponseFile, Charsets.UTF_8)
        )
    }
    
    /**
     * Both a failed download and a payload whose checked field holds an unexpected value raise an
     * error that includes the raw response body. Only after both checks is the second field
     * returned.
     */
    internal suspend fun requestAccountName(session: DownloadHost, tokens: AuthTokens): String {
        val task = storage.startTask(strings[45], TaskVisibility.HIDDEN)
        val (status, nicknamesFile) = session.getBytesWithAuth(
            endpoint() + strings[40],
            null,
            -1L,
            task,
            authorizationHeader(tokens)
        )
        task.complete()
        if (status is DownloadFailure) {
            raiseError(strings[44] + status.name + strings[8] + nicknamesFile.decodeToString())
        }
        val payload = parseJsonObject(nicknamesFile, strings[20])
        if (stringValue(payload[strings[6]]) != strings[7]) {
            raiseError(strings[29] + nicknamesFile.decodeToString())
        }
        return stringValue(payload[strings[30]])
    }
    
    internal suspend fun saveAccountName(session: DownloadHost, tokens: AuthTokens) {
        val name = requestAccountName(session, tokens)
        storeUserName(clientId, name)
    }
    
    /**
     * A failed status or a decode error ends in the fixed fallback value, so only the download
     * call itself can throw.
     */
    internal suspend fun requestSessionId(): String {
        val context = DownloadHost(stateStore)
        val task = storage.startTask(strings[25], TaskVisibility.HIDDEN)
        val url = strings[38]
        val (response, sessionFile) = context.getBytesWithAuth(url, null, 10240L, task)
        task.complete()
        if (response !is DownloadFailure) {
            try {
                val sessionId = decodeSession(sessionFile)
                Logger.info(strings[13] + sessionId + strings[31])
                return sessionId
            } catch (e: Throwable) {
                Logger.warn(e, e.message ?: strings[21])
            }
        }
        Logger.warn(strings[35])
        return strings[33]
    }
    
    private fun authEndpoint(): String = strings[16]

    /**
     * Does the inverse of loadAccounts, producing the JSON object that is stored in the keychain.
     */
    private fun accountsToJson(accounts: Map<String, AccountRecord>): JsonObject =
        JsonObject(accounts.mapValues { jsonFormat().encodeToJsonElement(AccountRecord.serializer(), it.value) })

    // the account's user name is kept in the keychain under the client id; an empty one removes it
    private fun storeUserName(key: String, name: String) = stateStore.getKeychain().storePassword(key, name)

    private fun clearUserName(key: String) = storeUserName(key, "")
    
    companion object {
        // Holds the 49 entries that every strings[n] lookup in this class indexes.
        private val strings: Array<String> = Array(49) { "" }
        
        // Uses the platform default charset.
        fun decodeSession(bytes: ByteArray) = String(bytes)
        
        // Builds the string table from two encoded segments, each with its own key
        private fun decodeStrings(): Array<String> {
            // Each segment is read as one entry of fixed length followed by entries prefixed by a
            // single length char. Position starts at -1 so that position++ skips the prefix char,
            // and a segment ends when no char remains after an entry. The loop stops after the
            // segment decoded with key 2.
            val result = arrayOfNulls<String>(49)
            var count = 0
            var payload = ""
            var length = payload.length
            var chunk = 0x0f
            var position = -1
            var key = 22
            while (true) {
                position++
                result[count++] = decodeString(key, decodeChars(payload.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = payload[position].code
                    continue
                }
                if (key == 2) {
                    break
                }
                payload = ""
                length = payload.length
                chunk = 0x1e
                position = -1
                key = 2
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
        
        // The input must be non-empty, or chars[0] throws. A one-char string gets an extra XOR
        // before the common step in decodeString.
        private fun decodeChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 125).toChar()
            }
            return chars
        }
        
        // Each char is XORed with a per-index offset, cycling every seven positions, combined with
        // base. For example, index 8 gives 8 % 7 = 1, so it uses 104 xor base, which is 106 for
        // base 2. XOR undoes itself, so applying the same key twice restores the input.
        private fun decodeString(base: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val offset = when (index % 7) {
                    0 -> 124
                    1 -> 104
                    2 -> 18
                    3 -> 118
                    4 -> 5
                    5 -> 47
                    else -> 125
                }
                chars[index] = (chars[index].code xor (offset xor base)).toChar()
            }
            // Interning makes equal entries share one instance.
            return String(chars).intern()
        }
    }
}
