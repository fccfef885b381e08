/*
 * Keeps each tool installation's vmoptions file in step with the install pipeline. When an item is
 * added or changed, syncItem seeds the file from the first source that has one: the file already
 * in place, then the previous version, then related installs of the same product, then the user
 * copy under the configured path. If none has a file, the file is reset. Before a step or command
 * runs, prepareStep and prepareCommand point its environment at a vmoptions copy in the temp
 * directory and rewrite that copy. Removal deletes the file and the item's temp directory. All
 * instances share the companion's string table and one VmoptionsManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.InstallCommand
import com.jetbrains.toolbox.model.InstallStep
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Pipeline handler for vmoptions files; itemSource supplies the installed items that are searched
 * for related installs, and environment supplies the channel history used to order them.
 */
class ItemFileManager(
    private val environment: Environment,
    private val itemSource: AppContext
) : PipelineStepHandler() {

    override val displayName: String
        get() = strings[69]

    /**
     * Deletes the vmoptions file, then the temp directory; onItemRemoved does the same two
     * deletions in reverse order.
     */
    override fun onImageFeedItem(baseImageFeedItem: BaseImageItem) {
        deleteItemFiles(baseImageFeedItem)
        deleteItemDirectory(baseImageFeedItem)
    }

    /**
     * With no previous item, syncItem can only seed the file from related installs or the user
     * copy.
     */
    override suspend fun onItemAdded(item: ToolInstallation) {
        syncItem(item, null)
        cleaner.writeVmoptions(item, null)
    }

    /**
     * The previous version's vmoptions file is tried before any related install.
     */
    override suspend fun onItemChanged(item: ToolInstallation, previous: ToolInstallation) {
        syncItem(item, previous)
        cleaner.writeVmoptions(item, previous)
    }

    override suspend fun onItemRemoved(item: ToolInstallation) {
        deleteItemDirectory(item)
        deleteItemFiles(item)
    }

    override suspend fun onItemFailed(item: ToolInstallation) {
    }

    /**
     * Skipped items get no sync, only defaults, with the flag set to true.
     */
    override suspend fun onItemSkipped(item: ToolInstallation) {
        cleaner.applyDefaults(item, true)
    }

    /**
     * Returns the step with its environment pointing at the vmoptions file to use, and rewrites
     * that file when the step carries options.
     */
    override fun prepareStep(
        stage: Stage,
        item: ToolInstallation,
        step: InstallStep,
        tempDir: File
    ): InstallStep {
        val options = step.options()
        // If the step's environment already names a vmoptions file, that file is edited in place
        // and no copy is made.
        val itemWithSpecificVmOptions = if (step.env().containsKey(FilePaths.vmOptionsKey())) {
            step to File(step.env().getValue(FilePaths.vmOptionsKey()))
        } else {
            val itemVmOptionsFile = tempDir.resolveFile("${item.item.id}${strings[29]}")
            FilePaths.vmOptionsFile(item).let {
                if (it.exists()) {
                    // copyTo with its default overwrite=false throws if the temp copy already
                    // exists, so each call expects a tempDir without that file.
                    it.copyTo(itemVmOptionsFile)
                }
            }
            // The variable named by the options' getEnvironmentVariable gets the same path as
            // vmOptionsKey, so both names lead to the one temp copy.
            step
                .let { step.options()?.getEnvironmentVariable()?.let { defaultsDir -> it.withEnv(defaultsDir to itemVmOptionsFile.absolutePath) } ?: it }
                .withEnv(FilePaths.vmOptionsKey() to itemVmOptionsFile.absolutePath)
                .let { it to itemVmOptionsFile }
        }

        val tweakedStep = itemWithSpecificVmOptions.first
        val itemVmOptionsFile = itemWithSpecificVmOptions.second

        // Without options, only the environment is changed and the file is left as copied.
        if (options != null) {
            val originItemVmOptions = VmOptions.parseFile(itemVmOptionsFile)
            // Each listed directory is found through findOptionsDir and copied into tempDir under
            // its own name, and its property is repointed at the copy. For example, a directory
            // named "plugins" ends up at tempDir/plugins.
            for (originOptionsDirName in options.getCopyDirectoryPaths()) {
                val originOptionsDir = findOptionsDir(item, originItemVmOptions, originOptionsDirName)
                    ?: Failures.fail("${strings[70]}$originOptionsDirName${strings[20]}${item.installPath}")
                // findOptionsDir returns a property value without checking that it exists, so a
                // missing directory is caught here.
                if (originOptionsDir.exists()) {
                    Logger.debug("${step.name()}${strings[26]}$originOptionsDir${strings[60]}$tempDir")
                    val installationOptionsDir = tempDir.resolveFile(originOptionsDirName)
                    FileUtils.copyTree(originOptionsDir, installationOptionsDir)
                    originItemVmOptions.setProperty(
                        originOptionsDirName,
                        VmOptionsPatcher.normalizePath(installationOptionsDir)
                    )
                } else {
                    Failures.fail("${strings[15]}$originOptionsDir${strings[36]}")
                }
            }
            // These directories are created empty in tempDir, and their properties point at them.
            for (emptyOptionsDirName in options.getNewDirectoryPaths()) {
                val toolboxOptionsDir = tempDir.resolveFile(emptyOptionsDirName).also {
                    it.mkdirs()
                }
                originItemVmOptions.setProperty(
                    emptyOptionsDirName,
                    VmOptionsPatcher.normalizePath(toolboxOptionsDir)
                )
            }
            // This property is set on every step with options, whether or not the vmoptions named
            // it before.
            val toolboxOptionsDir = tempDir.resolveFile(strings[39])
            originItemVmOptions.setProperty(strings[39], VmOptionsPatcher.normalizePath(toolboxOptionsDir))
            // Additional options are merged after all the directory properties are set, and the
            // result is saved to the same file the environment points at.
            if (options.getAdditionalVmOptions().isNotEmpty()) {
                val emptyOriginItemVmOptions = VmOptions.parse(options.getAdditionalVmOptions())
                originItemVmOptions.mergeFrom(emptyOriginItemVmOptions)
            }
            originItemVmOptions.save(itemVmOptionsFile)
        }

        return tweakedStep
    }

    /**
     * Follows the same pattern as prepareStep, with a different file suffix, but acts only when
     * the command has non-empty additional vm options.
     */
    override fun prepareCommand(
        stage: Stage,
        item: ToolInstallation,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File
    ): InstallCommand {
        val options = command.options()
        // A null options object or an empty argument string leaves the command unchanged.
        options?.getAdditionalVmOptions()?.let { arguments ->
            if (arguments.isNotEmpty()) {
                val itemWithSpecificVmOptions = if (command.env().containsKey(FilePaths.vmOptionsKey())) {
                    command to File(command.env().getValue(FilePaths.vmOptionsKey()))
                } else {
                    val itemVmOptionsFile = tempDir.resolveFile("${item.item.id}${strings[33]}")
                    FilePaths.vmOptionsFile(item).let {
                        if (it.exists()) {
                            it.copyTo(itemVmOptionsFile)
                        }
                    }
                    // The extra variable name is taken from the step's options, not from the
                    // command's.
                    command
                        .let { step.options()?.getEnvironmentVariable()?.let { defaultsDir -> it.withEnv(defaultsDir to itemVmOptionsFile.absolutePath) } ?: it }
                        .withEnv(FilePaths.vmOptionsKey() to itemVmOptionsFile.absolutePath)
                        .let { it to itemVmOptionsFile }
                }

                val tweakedCommand = itemWithSpecificVmOptions.first
                val itemVmOptionsFile = itemWithSpecificVmOptions.second
                val originItemVmOptions = VmOptions.parseFile(itemVmOptionsFile)
                originItemVmOptions.mergeFrom(VmOptions.parse(arguments))
                originItemVmOptions.save(itemVmOptionsFile)
                // This return exits prepareCommand from inside the let block.
                return tweakedCommand
            }
        }
        return command
    }

    /**
     * Only logs: each trimmed line of a fixed file two levels under tempDir is logged at debug
     * level, prefixed by the step name. Nothing is changed.
     */
    override fun finishStep(
        stage: Stage,
        item: ToolInstallation,
        step: InstallStep,
        tempDir: File
    ) {
        val vmOptionsFile = tempDir
            .resolveFile(strings[5])
            .resolveFile(strings[10])
            .also { vmOptionsFile -> Logger.info("${vmOptionsFile.name}${strings[38]}")
            }
        if (vmOptionsFile.exists()) {
            val pluginsLocationPrefix = step.name()
            vmOptionsFile.readLines().forEach { line ->
                Logger.debug(
                    "$pluginsLocationPrefix${strings[51]}${line.trim()}"
                )
            }
        }
        Logger.info("${vmOptionsFile.name}${strings[30]}")
    }

    /**
     * Items without config are left untouched. Otherwise the first source found wins, and each
     * return still runs the finally block.
     */
    fun syncItem(item: ToolInstallation, previous: ToolInstallation?) {
        item.item.config ?: return
        val installedProductName = item.installPath

        // Library renaming and the one-time cleanup run on every sync, before any vmoptions source
        // is checked.
        moveOldFiles(installedProductName)
        clean(item)

        val destination = FilePaths.vmOptionsFile(item)
        try {
            // An existing file is kept as is; only defaults are applied to it afterwards, in the
            // finally block.
            if (destination.exists()) {
                Logger.debug("${strings[56]}$destination")
                return
            }
            previous?.let { oldItem ->
                FilePaths.vmOptionsFile(oldItem).let { source ->
                    if (source.exists()) {
                        migrateItem(oldItem, item)
                        return
                    }
                }
            }
            // Related items are tried in history order, and the first one with a vmoptions file is
            // migrated.
            for (legacyItem in findRelatedItems(item)) {
                FilePaths.vmOptionsFile(legacyItem).let {
                    if (it.exists()) {
                        migrateItem(legacyItem, item)
                        return
                    }
                }
            }
            getInstallPath(item)?.let {
                if (File(it).exists()) {
                    restoreFrom(it, item)
                    return
                }
            }
            // Reached only when no previous, related or user source has a file.
            cleaner.resetVmoptions(item)
        } finally {
            // Runs after every return and after exceptions, so defaults are applied whenever a
            // file ended up in place.
            if (destination.exists()) {
                cleaner.applyDefaults(item)
            }
        }
    }

    /**
     * Returns the user vmoptions path under config.path, or null when that path is empty. A null
     * config fails instead, because both branches of the let block return.
     */
    private fun getInstallPath(item: ToolInstallation): String? {
        item.item.config?.let {
            val installLocation = it.path
            if (installLocation.isEmpty()) {
                return null
            }
            return toUserVmOptionsPath(installLocation)
        }
            ?: Failures.fail(strings[2])
    }

    /** The user's own copy of the vmoptions, kept in the directory that the platform configuration names. */
    private fun toUserVmOptionsPath(installLocation: String): String = File(installLocation, strings[71]).path

    /**
     * Finds the other items of the same product
     */
    private fun findRelatedItems(item: ToolInstallation): List<ToolInstallation> {
        // Matches installs with the same product code and excludes any that share this item's
        // install path.
        val itemsWithSameProduct = itemSource.items.filter {
            val isSameProduct = it.item.productCode() == item.item.productCode()
            isSameProduct && !it.hasSameInstallPath(item)
        }
        return environment.history(item.channel).sortByHistory(itemsWithSameProduct)
    }

    /**
     * Linux only. Each file in the subdirectory that ExtensionFileFilter accepts is renamed
     * without its extension, so "x.ext" becomes "x".
     */
    private fun moveOldFiles(installDir: String) {
        if (Platform.isLinux) {
            val libmDir = File(installDir, strings[49])
            // listFiles returns null when the directory is missing; that case is treated as an
            // empty list.
            for (libraryFile in libmDir.listFiles(ExtensionFileFilter) ?: arrayOf()) {
                val newLibraryPath = File(libmDir, libraryFile.nameWithoutExtension)
                Logger.warn("${strings[46]}$libraryFile${strings[58]}$newLibraryPath")

                try {
                    FileUtils.moveFile(libraryFile, newLibraryPath)
                } catch (exception: Throwable) {
                    // A failed move is logged and the loop goes on to the next file.
                    Logger.error(exception, "${strings[1]}$libraryFile${strings[31]}$newLibraryPath")
                }
            }
        }
    }

    /**
     * Copies the old install's vmoptions to the new location and, if the two builds ship different
     * default vmoptions, migrates the copy between those defaults.
     */
    fun migrateItem(previous_item: ToolInstallation, item: ToolInstallation) {
        val newVmOptions = FilePaths.vmOptionsFile(item)
        val oldVmOptions = FilePaths.vmOptionsFile(previous_item)
        val oldVmOptionsText = oldVmOptions.readText(Platform.charset())
        // A missing config on either item only logs a warning and returns without copying.
        val currentInstall = item.item.config
            ?: run {
                Logger.warn(strings[34])
                return
            }
        val oldInstall = previous_item.item.config
            ?: run {
                Logger.warn(strings[16])
                return
            }
        if (!oldVmOptions.exists()) {
            Logger.warn("${strings[8]}$oldVmOptions")
            return
        }
        try {
            // The copy does not overwrite; syncItem calls this only after checking that the
            // destination is missing.
            oldVmOptions.copyTo(newVmOptions)
            Logger.info("${strings[66]}$oldVmOptions${strings[12]}$newVmOptions")
        } catch (exception: Throwable) {
            Logger.error(
                exception,
                "${strings[42]}$oldVmOptions${strings[14]}$newVmOptions${strings[4]}"
            )
            cleaner.resetVmoptions(item)
            return
        }
        val oldBuild = oldInstall.defaultVmoptions
        val currentBuild = currentInstall.defaultVmoptions
        // If both builds have equal defaults, the copied file is kept unchanged.
        if (oldBuild != currentBuild) {
            Logger.info("${strings[50]}$newVmOptions")
            Logger.info("${strings[18]}$oldVmOptionsText${strings[28]}")
            Logger.info("${strings[17]}$oldBuild${strings[32]}")
            Logger.info("${strings[21]}$currentBuild${strings[32]}")
            try {
                cleaner.migrate(newVmOptions, oldBuild, currentBuild)
            } catch (exception: Throwable) {
                Logger.error(
                    exception,
                    "${strings[3]}$newVmOptions${strings[41]}$oldBuild${strings[68]}$currentBuild${strings[47]}${exception.message}"
                )
                // If migration fails, the file is reset, but the read-back check below still runs.
                cleaner.resetVmoptions(item)
            }
            val action = strings[11]
            try {
                // Reads the file back so that an unreadable result fails the sync with its cause
                // attached.
                newVmOptions.readText(Platform.charset())
            } catch (exception: Throwable) {
                Failures.fail("$action${strings[63]}${exception.message}", exception)
            }
        }
    }

    /**
     * Replaces the current vmoptions file with the user copy; if the copy fails, the file is
     * reset.
     */
    fun restoreFrom(user_vm_options_path: String, item: ToolInstallation) {
        val currentBuildVmOptionsFile = FilePaths.vmOptionsFile(item)
        currentBuildVmOptionsFile.delete()
        Logger.info("${strings[40]}$user_vm_options_path${strings[22]}$currentBuildVmOptionsFile")
        try {
            File(user_vm_options_path).copyTo(currentBuildVmOptionsFile)
        } catch (exception: Throwable) {
            Logger.error(
                exception,
                "${strings[37]}$user_vm_options_path${strings[22]}$currentBuildVmOptionsFile${strings[7]}${exception.message}${strings[25]}"
            )
            cleaner.resetVmoptions(item)
        }
    }

    /**
     * Runs the cleanup once per location, using a marker file as the guard.
     */
    fun clean(item: ToolInstallation) {
        val installLocation = getInstallPath(item) ?: return
        // productDir is the user vmoptions path from getInstallPath, so its parent is the
        // configured directory and the marker sits next to that copy.
        val productDir = File(installLocation)
        if (!productDir.exists()) {
            return
        }
        val productMainDir = productDir.parentFile
        val lockFile = productMainDir.resolveFile(strings[44])
        if (lockFile.exists()) {
            Logger.debug("${strings[0]}$lockFile${strings[52]}")
            return
        }
        val failure = strings[27]
        try {
            // The marker is written before cleanup. If writing it fails, the error is logged and
            // cleanup still runs, so a later call may run it again.
            lockFile.writeText("")
        } catch (exception: Throwable) {
            Logger.error(exception, failure + exception.message)
        }
        val failedToRemoveOldFiles = "${strings[6]}$installLocation${strings[45]}"
        try {
            FilePaths.cleanup(productDir) { _, _ -> }
        } catch (exception: Throwable) {
            Logger.error(exception, failedToRemoveOldFiles + exception.message)
        }
    }

    /**
     * Deletes the vmoptions file only when it is a regular file; a directory at that path is left
     * alone.
     */
    fun deleteItemFiles(item: BaseImageItem) {
        FilePaths.vmOptionsFile(item).let {
            if (it.isFile) {
                it.delete()
            }
        }
    }

    fun deleteItemDirectory(item: BaseImageItem) {
        FilePaths.getTempFileFor(item).let {
            if (it.exists()) {
                it.deleteRecursively()
            }
        }
    }

    /**
     * A property in the vmoptions wins even if the path it names does not exist. Otherwise the
     * name is resolved under the config directory and used only if it exists. With neither, the
     * result is null.
     */
    fun findOptionsDir(
        item: ToolInstallation,
        vmoptions: VmOptions,
        name: String
    ): File? {
        vmoptions.getProperty(name)?.let { configuration ->
            return File(configuration)
        }
        item.item.config?.let { installData ->
            val resourcesFile = installData.dir?.resolve(name)
            if (resourcesFile?.exists() == true) {
                return resourcesFile
            }
        }
        return null
    }

    companion object {
        /**
         * Shared by every instance; lookups use fixed indices into this table of 72 entries.
         */
        private val strings: Array<String> = Array(72) { "" }

        /**
         * One VmoptionsManager serves every ItemFileManager.
         */
        private val cleaner = VmoptionsManager()

        // The string table is packed into two blocks of length-prefixed entries, each XOR-encoded with its own key
        private fun decodeStrings(): Array<String> {
            // Both blocks fill one table in order. The first entry's length comes from the
            // triple's third value, and each later length from the char just before that entry.
            val table = arrayOfNulls<String>(72)
            var index = 0
            for ((packed, key, firstLength) in listOf(Triple("", 78, '#'), Triple("", 64, '('))) {
                var length = firstLength.code
                var position = 0
                while (true) {
                    table[index++] = decode(key, unmask(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) {
                        break
                    }
                    length = packed[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only chunks shorter than two chars are changed, by flipping bits of their single char;
         * longer chunks pass through as they are.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key combined with a mask picked by position mod 7, so the
         * masks repeat every seven chars; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 44
                    2 -> 25
                    3 -> 12
                    4 -> 11
                    5 -> 57
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
