/*
 * Keeps the Toolbox settings in memory and persists them as JSON in one file. The constructor
 * creates the file if it is missing or empty, then loads it. If a strict decode fails,
 * parseSettings recovers each section on its own, and the repaired result is written back. Every
 * update, whether by callback or by SettingsRequest diff, first snapshots the current settings and
 * then produces new ones. It ends in the internal applySettings, which saves only when something
 * changed and then emits the (old, new) pair on settingsChanges. Saving moves any plain proxy
 * password into the keychain and clears it from the settings before writing.
 */
package com.jetbrains.toolbox


import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.jetbrains.toolbox.model.AccountSelection
import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.AuthInfo
import com.jetbrains.toolbox.model.ExperimentalSettings
import com.jetbrains.toolbox.model.FlagSettings
import com.jetbrains.toolbox.model.GeneralSettings
import com.jetbrains.toolbox.model.ItemList
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.model.ProjectSettings
import com.jetbrains.toolbox.model.ProxyAuth
import com.jetbrains.toolbox.model.ProxyConfig
import com.jetbrains.toolbox.model.ProxyMode
import com.jetbrains.toolbox.model.ProxySettings
import com.jetbrains.toolbox.model.ShellScriptSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.ToolsSettings
import com.jetbrains.toolbox.model.UpdateSettings
import com.jetbrains.toolbox.model.UserCredentials
import com.jetbrains.toolbox.keychain.SecretStore

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * The file is read and written only through loadSettings and saveSettings. binPathFinder and
 * keychain default to fresh instances unless the caller passes its own.
 */
class SettingsStore(private val file: File,
                    private val settingsProvider: LicenseStore,
                    private val binPathFinder: WritableBinPathFinder = WritableBinPathFinder(),
                    private val keychain: SecretStore = SecretStore()) : SettingsProvider {
  /**
   * Replaced whole by load and merge, but applySettings(updateFunc) and saveSettings also change
   * this same instance in place, so holding a reference does not freeze it.
   */
  @Volatile
  private var settings = ToolboxSettings()

  @Volatile
  private var accounts = listOf<UserCredentials>()
  private val settingsChanges = EventChannel<Pair<ToolboxSettings, ToolboxSettings>>()

  /**
   * Runs after the fields above it and before settingsObserver and the event channels declared
   * below; neither loadSettings nor saveSettings touches those. Any failure is only logged, which
   * leaves the default ToolboxSettings in memory.
   */
  init {
    try {
      if (!file.exists()) {
        Logger.warn("$file${strings[9]}")
        initializeFile()
      }
      else if (file.length() == 0L) {
        Logger.warn("$file${strings[1]}")
        initializeFile()
      }
      loadSettings()
    }
    catch (e: Throwable) {
      Logger.error(e, strings[22])
    }
  }

  /**
   * Created after init has finished, so CertificateValidator receives a store that has already
   * tried to load.
   */
  val settingsObserver = CertificateValidator(this)

  private fun initializeFile()  = saveSettings()

  override fun getSettings(): ToolboxSettings {
    return settings.copy()
  }

  fun getFile(): File {
    return file
  }

   fun getKeychainValue(): String {
    return keychain.getPassword(strings[21])
  }

  /**
   * The lenient encode/decode round trip gives a separate snapshot, out, before updateFunc changes
   * the live object in place. The comparison in the internal applySettings then sees the before
   * and after states as distinct values.
   */
  suspend fun applySettings(updateFunc: (ToolboxSettings) -> Unit) {

    val out = ToolboxSettings.lenientJson.decodeFromJsonElement(ToolboxSettings.serializer(),
                                                                ToolboxSettings.lenientJson.encodeToJsonElement(ToolboxSettings.serializer(), settings))
    updateFunc(settings)
    applySettings(out)
  }

  /**
   * The merge is shallow: each top-level key of the encoded request replaces the whole value under
   * that key. For example, if the request encodes a section as {"x":3}, any other field stored in
   * that section is dropped and comes back from parseSettings as its default.
   */
  suspend fun applySettings(diff: SettingsRequest) {
    val oldSettings = ToolboxSettings.strictJson.encodeToJsonElement(ToolboxSettings.serializer(), settings).jsonObject
    val out = ToolboxSettings.strictJson.decodeFromJsonElement(ToolboxSettings.serializer(), oldSettings)

    val update = ToolboxSettings.strictJson.encodeToJsonElement(SettingsRequest.serializer(), diff).jsonObject
    settings = oldSettings.toMutableMap().also {
      for (element in update)
        it[element.key] = element.value
    }.let { merged ->
      parseSettings(JsonObject(merged))
    }
    applySettings(out)
  }

  /**
   * Returns null when shell scripts are disabled. Otherwise it uses the configured path if it
   * resolves, else whatever binPathFinder finds, which may itself be null.
   */
  fun getShellScriptsPath(): String? = if (settings.shellScripts.enabled) {
    settings.getResolvedShellScriptsPath() ?: binPathFinder.find()
  }
  else null

  /**
   * Each flow pair exposes a read-only StateFlow plus the channel itself, so holders of the
   * mutable getter can emit.
   */
  private val stringFlowE = EventChannel<String>()

   fun getStringFlowE(): StateFlow<String> = stringFlowE.flow()

   fun getStringFlowEMutable(): EventChannel<String> = stringFlowE

  private val stringFlowF = EventChannel<String>()

  fun getStringFlowF(): StateFlow<String> = stringFlowF.flow()

  fun getStringFlowFMutable(): EventChannel<String> = stringFlowF

  private val operationFlow = EventChannel< Unit>()

  fun getOperationFlow(): StateFlow<Unit> = operationFlow.flow()

  fun getOperationFlowMutable(): EventChannel< Unit> = operationFlow

  fun getSettingsChanges(): StateFlow<Pair<ToolboxSettings, ToolboxSettings>> = settingsChanges.flow()

  fun changes(): StateFlow<Pair<ToolboxSettings, ToolboxSettings>> = getSettingsChanges()

  suspend fun dispatch(updateFunc: (ToolboxSettings) -> Unit) = applySettings(updateFunc)

  /**
   * Reads the volatile field once, so every part of the request comes from the same settings
   * instance even if an update replaces it meanwhile.
   */
  fun buildSettingsRequest(): SettingsRequest {
    val current = settings
    val proxySettings = current.networkSettings.proxy
    val proxyConfig = ProxyConfig(
      proxySettings.mode,
      proxySettings.host,
      proxySettings.exclusions,
      proxySettings.port.toString(),
      ProxyAuth(
        proxySettings.auth.login,
        if (getKeychainValue().isNotEmpty()) "" else null
      )
    )
    return SettingsRequest(
      current.general,
      current.checkForUpdates,
      current.installDirectory,
      current.rollbackMaxHistory,
      proxyConfig,
      current.shellScripts,
      current.notifications,
      current.tools,
      current.networkSettings,
      current.experimental,
      current.telemetry,
      ItemList(current.account.label, accounts),
      RequestMeta(
        customToolsDirectory =  resolveDataPath(),
        betaChannel = binPathFinder.find().orEmpty()
      )
    )
  }

  /**
   * With relative paths, the root's absolute path is cut out of the data path, e.g. root "/r" and
   * data "/r/data" give "/data"; replace removes every occurrence, not only a leading one.
   */
  private fun resolveDataPath(): String {
    return if (AppSettings.current.usesRelativePaths()) {
      AppPaths.current.dataPath().replace(AppPaths.current.rootDir().absolutePath, "")
    } else {
      AppPaths.current.dataPath()
    }
  }


  /**
   * When the strict decode fails, the file is first copied to a temp file in the same directory,
   * then reparsed as raw JSON. Text that is not JSON becomes an empty object, which parseSettings
   * turns into all defaults, and saveSettings overwrites the file. File.createTempFile rejects
   * prefixes shorter than three characters; that exception would reach the constructor's catch.
   */
  private fun loadSettings() {
    try {
      settings = ToolboxSettings.strictJson.decodeFromString(ToolboxSettings.serializer(), file.readText())
    }
    catch (e: Throwable) {
      Logger.error("${strings[19]}${e.message}")
      file.copyTo(File.createTempFile(file.name, null, file.parentFile), true)
      val rawSettings = try {
        ToolboxSettings.strictJson.parseToJsonElement(file.readText())
      }
      catch (e1: Throwable) {
        JsonObject(emptyMap())
      }
      settings = parseSettings(rawSettings)
      saveSettings()
    }
  }

  /**
   * Each section is decoded separately, so one malformed section falls back to its defaults
   * without discarding the others. A non-object root yields a full default ToolboxSettings.
   */
  private fun parseSettings(rawSettings: JsonElement): ToolboxSettings {
    if (rawSettings !is JsonObject) return ToolboxSettings()

    // A missing projects node decodes as an empty map. Each project entry is then decoded on its
    // own, so a bad entry gets default ProjectSettings while keeping its key.
    val projects = findJsonElement(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), strings[18])
      .entries
      .map {
        val node = findJsonElement(it.value, ProjectSettings.serializer())
        it.key to node
      }
      .toMap()
      .toMutableMap()
    val general = findJsonElement(rawSettings, GeneralSettings.serializer(), strings[46])
    // findValue passes JsonNull when the path is absent; JsonNull gives null for booleanOrNull,
    // intOrNull and contentOrNull, so the elvis defaults apply, e.g. a missing version becomes 2.
    val enabled = findValue(rawSettings, arrayOf(strings[11]), strings[40], strings[8]) { it.booleanOrNull ?: true }
    val name = findValue(rawSettings, arrayOf(strings[7]), strings[13], strings[43]) { it.contentOrNull }
    val version = findValue(rawSettings, arrayOf(strings[28]), strings[13], strings[43]) { it.intOrNull ?: 2 }
    val appearance = findJsonElement(rawSettings, AppearanceSettings.serializer(), strings[4])
    val proxyEnabled = findValue(rawSettings, arrayOf(strings[37], strings[0]), strings[13], strings[43]) { it.booleanOrNull ?: false }

    val proxyModePath = arrayOf(strings[12], strings[25])
    val proxyModeNode = findJsonElement(rawSettings, proxyModePath)
    // A present node that is not a primitive makes jsonPrimitive throw; that is logged and the
    // mode falls back through parseProxyMode(JsonNull), which yields DISABLED.
    val proxyMode = if (proxyModeNode != null) {
      try {
        parseProxyMode(proxyModeNode.jsonPrimitive, strings[33])
      }
      catch (e: Throwable) {
        Logger.debug("${strings[13]}${proxyModePath.joinToString("")}${strings[43]}${e.message}")
        parseProxyMode(JsonNull, strings[33])
      }
    }
    else {
      parseProxyMode(JsonNull, strings[38])
    }

    val proxyHost = findValue(rawSettings, arrayOf(strings[12], strings[34]), strings[13], strings[43]) { it.contentOrNull ?: "" }
    val proxyExclusions = findValue(rawSettings, arrayOf(strings[12], strings[10]), strings[13], strings[43]) { it.contentOrNull ?: "" }
    // the port may be stored either as a number or as a string
    val proxyPort = findValue(rawSettings, arrayOf(strings[12], strings[47]), strings[13], strings[43]) {
      // A value that cannot be read as a number, e.g. "abc", ends up as port 0.
      it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0
    }
    val proxyAuth = findJsonElement(rawSettings, ProxyAuth.serializer(), strings[12], strings[29])
    val proxy = ProxySettings(proxyEnabled, proxyMode, proxyHost, proxyExclusions, proxyPort, proxyAuth)

    val shellScripts = findJsonElement(rawSettings, ShellScriptSettings.serializer(), strings[15])
    val updates = findJsonElement(rawSettings, UpdateSettings.serializer(), strings[42])
    val tools = findJsonElement(rawSettings, ToolsSettings.serializer(), strings[31])
    val network = findJsonElement(rawSettings, NetworkSettings.serializer(), strings[24])
    val experimental = findJsonElement(rawSettings, ExperimentalSettings.serializer(), strings[35])
    val flags = findJsonElement(rawSettings, FlagSettings.serializer(), strings[20])
    val accountsState = findJsonElement(rawSettings, AccountSelection.serializer(), strings[45])
    // The proxy assembled field by field above overrides whatever proxy the NetworkSettings
    // section decoded.
    return ToolboxSettings(general, enabled, name, version, tools, projects, appearance, shellScripts, flags,
                           networkSettings = network.copy(proxy = proxy), notifications = updates, experimental = experimental, account = accountsState)
  }

  /**
   * Null or empty content gives DISABLED without decoding, and any decode failure is logged with
   * the given prefix and also gives DISABLED.
   */
  private fun parseProxyMode(primitive: JsonPrimitive, errorPrefix: String): ProxyMode {
    return try {
      if (primitive.contentOrNull.isNullOrEmpty()) ProxyMode.DISABLED
      else JsonFormats.standard.decodeFromString(ProxyMode.serializer(), primitive.content)
    }
    catch (e: Throwable) {
      Logger.warn("$errorPrefix${e.message}")
      ProxyMode.DISABLED
    }
  }

  /**
   * Inline, so convert can be a plain lambda. A conversion that throws on the real node is logged
   * and retried with JsonNull, so the caller's default wins.
   */
  private inline fun <T> findValue(obj: JsonObject, path: Array<String>, errorPrefix: String, errorSuffix: String,
                                   convert: (JsonPrimitive) -> T): T {
    val node = findJsonElement(obj, path) ?: return convert(JsonNull)
    return try {
      convert(node.jsonPrimitive)
    }
    catch (e: Throwable) {
      Logger.debug("$errorPrefix${path.joinToString("")}$errorSuffix${e.message}")
      convert(JsonNull)
    }
  }

  /**
   * A missing node, or one that is not an object, decodes from an empty object, giving the
   * serializer's defaults. The fallback decode in the catch is not wrapped, so T needs defaults
   * for every field.
   */
  private fun <T> findJsonElement(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
    return try {
      val subtree = findJsonElement(obj, path)
      if (subtree is JsonObject) {
        ToolboxSettings.strictJson.decodeFromJsonElement(serializer, subtree)
      }
      else {
        ToolboxSettings.strictJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
      }
    }
    catch (e: Throwable) {
      //restore the defaults, any settings we get will be ignored
      Logger.debug("${strings[32]}${path.joinToString("")}")
      ToolboxSettings.strictJson.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
    }
  }

  // follows the keys through nested objects; stops early at the first non-object node
  private fun findJsonElement(obj: JsonObject, nodes: Array<out String>): JsonElement? {
    // An empty path returns obj itself. With path [a, b] on {"a":5}, the loop stops at the
    // primitive 5 and returns it rather than null, so findValue would convert 5.
    var currentSubtree: JsonElement? = obj
    for (node in nodes) {
      if (currentSubtree !is JsonObject) {
        return currentSubtree
      }
      currentSubtree = currentSubtree[node]
    }

    return currentSubtree
  }


  private fun saveSettings() {
    // A non-null password is written to the keychain only if it differs from the stored one. The
    // assignment below then nulls it on the live settings object, so memory loses it too after the
    // first save.
    settings.networkSettings.proxy.auth.password?.let {
      if (it != keychain.getPassword(strings[27])) {
        Logger.debug(strings[14])
        keychain.storePassword(strings[27], it)
      }
    }
    //when persisting, always remove proxy values that were saved as plain text
    settings.networkSettings.proxy.auth.password = null

    // The hidden flag is read before writing, so the same condition decides both the call before
    // the write and the call after it on Windows.
    val wasHidden = file.isHidden
    if (AppSettings.current.isWindows() && wasHidden)
      InstallerFactory.runIfFound(strings[16], strings[44], file.canonicalPath)
    file.writeText(ToolboxSettings.lenientJson.encodeToString(ToolboxSettings.serializer(), settings))
    if (AppSettings.current.isWindows() && wasHidden)
      InstallerFactory.runIfFound(strings[39], strings[26], file.canonicalPath)
  }

  /**
   * Relies on ToolboxSettings equality: an update that changes nothing neither writes the file nor
   * emits an event. The save happens before the emit, so observers run after the file is written.
   */
  internal suspend fun applySettings(oldSettings: ToolboxSettings) {
    if (settings == oldSettings) return
    saveSettings()
    settingsChanges.emit(oldSettings to settings)
  }


  /**
   * The list is replaced whole. An account keeps its full credentials only when tokens report no
   * error and the access, refresh and id tokens are all non-empty; otherwise only its id is kept.
   */
  fun updateAccounts(accounts: Map<String, AuthInfo>) {
    this.accounts = accounts.entries.map {

      val authInfo = it.value
      val userCredentials = authInfo.credentials
      val tokens = authInfo.tokens
      val update = if (tokens.error.isNullOrEmpty()
        && !tokens.accessToken.isNullOrEmpty() && !tokens.refreshToken.isNullOrEmpty()
        && !tokens.idToken.isNullOrEmpty()) {
        userCredentials
      }else {
        UserCredentials(id = userCredentials.id)
      }
      update
    }
  }

   fun getKeychain(): SecretStore {
    return keychain
  }

  companion object {
    /**
     * Filled once at class load; entries serve as log text, keychain keys and JSON path keys
     * throughout the class.
     */
    private val strings: Array<String>

    init {
      // 48 slots, one per index from 0 to 47, the highest index the class reads.
      val table = arrayOfNulls<String>(48)
      var count = 0
      var data = ""
      var length = "".length
      var chunk = 7
      var pos = -1
      if (length == 0) table.fill("") else
      outer@ while (true) {
        var key = 12
        pos++
        var piece = data.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decode(key, scramble(piece))
          table[count++] = decoded
          pos += chunk
          if (stage == 0) {
            if (pos >= length) break@outer
            chunk = data[pos].code
          }
          else {
            if (pos < length) {
              chunk = data[pos].code
              continue@outer
            }
            data = ""
            length = "".length
            chunk = 8
            pos = -1
          }
          key = 65
          pos++
          piece = data.substring(pos, pos + chunk)
          stage = 0
        }
      }
      strings = table as Array<String>
    }

    /**
     * Only input shorter than two characters is changed, by XOR with 0x6d on its first character;
     * longer input is returned as is.
     */
    private fun scramble(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6d).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask that cycles through seven values by index mod 7.
     * The result is interned, so equal entries share one String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 57
          1 -> 96
          2 -> 35
          3 -> 101
          4 -> 73
          5 -> 102
          else -> 109
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}

/** The settings, as UsageReporter reads them. */
val SettingsStore.settings: ToolboxSettings get() = getSettings()
