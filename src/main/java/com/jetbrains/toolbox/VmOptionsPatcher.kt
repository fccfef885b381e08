/*
 * Keeps an item's persistent vmoptions file in line with the model. populate reads the file and
 * removes the matching effect, built from the file's leading option, the platform path and the
 * derived canonical root. populateAsync first saves the item's settings, then compares the file's
 * leading option and derived path with the model's current values. When either differs, it
 * rewrites the file through withVmOptions and reapplies defaults after each rewrite. The companion
 * opens the file through the installer and normalizes paths for display.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.FilePaths.resolveCanonicalPath
import com.jetbrains.toolbox.FilePaths.vmOptionsFile as persistentFileFor
import com.jetbrains.toolbox.FilePaths.withVmOptions
import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.EntryName
import com.jetbrains.toolbox.model.FeedSelection
import com.jetbrains.toolbox.model.ItemConfig
import org.tinylog.kotlin.Logger
import java.io.File

class VmOptionsPatcher(private val repository: SettingsRepository) : ItemAction {
    override fun populate(item: ToolboxContext, model: AppSettings) {
        // Does nothing when the item has no config or the config name is empty.
        val platformData = item.item.config?.takeIf { it.name.isNotEmpty() } ?: return
        val errorPrefix = patcherStrings[8]
        // A read failure is rethrown with a prefixed message and keeps the original exception as
        // its cause.
        val vmoptions = try {
            readVmOptions(item)
        } catch (e: Throwable) {
            throwWithCause("$errorPrefix${patcherStrings[13]}${e.message}", e)
        }

        model.removeEffect(
            EntryName(vmoptions.leadingOption, platformVmOptionsPath(platformData), resolveVmOptionsPath(vmoptions))
        )
    }

    /**
     * The two properties are treated as the config and system paths; the result is empty unless
     * they share a parent directory.
     */
    private fun resolveVmOptionsPath(vmoptions: VmoptionsFile): String =
        resolveCanonicalPath(vmoptions.getProperty(patcherStrings[6]), vmoptions.getProperty(patcherStrings[4]))

    override suspend fun populateAsync(item: ToolboxContext, model: AppSettings) {
        // Settings are saved before the file is checked, so a missing vmoptions file fails only
        // after the save.
        val settings = repository.loadSettingsFor(item)
        try {
            repository.saveSettingsFor(item, settings)
        } catch (e: Throwable) {
            throwWithCause("${patcherStrings[9]}${e.message}", e)
        }

        val vmoptionsFile = persistentFileFor(item as ItemBase)
        if (!vmoptionsFile.exists()) {
            throwWithCause("${patcherStrings[2]}$vmoptionsFile")
        }

        val vmoptions = readVmOptions(item)

        val name = vmoptions.leadingOption
        // A model without a current value throws here, before the file is modified.
        val reason = model.now()?.leadingOption ?: throwWithCause(patcherStrings[7])
        if (name != reason) {
            Logger.info("${patcherStrings[16]}$name${patcherStrings[0]}$reason")

            // withVmOptions parses the file again, applies the change and saves it.
            withVmOptions(vmoptionsFile) { options ->
                options.applyTextEditor(reason)
            }
            VmoptionsManager.applyDefaults(item)
        }

        // Derived from the options read before the first rewrite, so an earlier leading-option
        // change does not affect this comparison.
        val currentPath = resolveVmOptionsPath(vmoptions)
        val platformPath = model.now()?.platformPath
        if (currentPath != platformPath) {
            Logger.info("${patcherStrings[12]}$currentPath${patcherStrings[5]}$platformPath")

            withVmOptions(vmoptionsFile) { options ->
                options.applyPathList(platformPath)
            }
            VmoptionsManager.applyDefaults(item)
        }
    }

    private fun readVmOptions(item: ToolboxContext): VmoptionsFile {
        val vmoptionsFile = persistentFileFor(item as ItemBase)
        return VmoptionsFile.parser.parse(vmoptionsFile)
    }

    private fun platformVmOptionsPath(platformData: ItemConfig): String {
        val leadingOption = platformData.path
        // If the config path yields no leading option, the error is logged and a fixed fallback
        // string is returned.
        val vmOptionsPath = VmoptionsFile.parser.parsePath(leadingOption).leadingOption
        if (vmOptionsPath != null) {
            return vmOptionsPath
        }
        Logger.error("${patcherStrings[14]}$leadingOption")
        return patcherStrings[1]
    }

    companion object LauncherIntegrator {
        private val patcherStrings: Array<String> = Array(17) { "" }

        private val strings: Array<String> = Array(8) { "" }

        fun createLauncher(entry: FeedSelection, osIntegrationManager: BaseInstaller) {
            val vmoptionsFile = persistentFileFor(entry.getCurrent() as ItemBase)
            // A missing file is logged and nothing is opened.
            if (!vmoptionsFile.exists()) {
                Logger.error("${strings[5]}$vmoptionsFile")
                return
            }
            osIntegrationManager.openFile(vmoptionsFile.absolutePath)
        }

        fun normalizePath(path: File): String {
            if (!PlatformInfo.isWindows) {
                return path.canonicalPath
            }
            return path.canonicalPath.replace("", strings[7])
        }

        // Strings are stored as length-prefixed segments, each XOR-ed with a per-blob key and a seven-step cycle.
        private fun decodeSegments(
            data: String,
            firstLength: Char,
            key: Int,
            mask: Int,
            cycle: IntArray,
            out: MutableList<String>
        ) {
            // Works like the top-level segment decoder, but the one-char mask and the seven-step
            // cycle are passed in.
            var length = firstLength.code
            var index = 0
            while (true) {
                val chars = data.substring(index, index + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor mask).toChar()
                }
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor cycle[i % 7])).toChar()
                }
                out.add(String(chars).intern())
                index += length
                if (index >= data.length) return
                length = data[index].code
                index++
            }
        }
    }
}
