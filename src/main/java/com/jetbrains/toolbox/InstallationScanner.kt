package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class InstallationScanner(locals: BuildLocator) : AbstractAppScanner(locals) {
    public override fun onScanComplete() {
        val hklm = RegistryHive.RegistryHive_HKLM
        val hkcu = RegistryHive.RegistryHive_HKCU
        for (registryHive: RegistryHive in listOf(hkcu, hklm)) {
            for (value: Boolean in listOf(true, false)) {
                val substring = Companion.strings[17]
                for (key: String in PathRegistry.listSubKeys(registryHive, substring, value)) {
                    if (isIgnoredApp(key)) {
                        var stringBuilder = StringBuilder()
                        stringBuilder.append("").append(substring)
                            .append('\\').append(key)
                        val readRegistryValue =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder.toString(),
                                Companion.strings[20],
                                value
                            )
                        val str7: String
                        if (readRegistryValue.length > 0) {
                            str7 = readRegistryValue
                        } else {
                            stringBuilder = StringBuilder()
                            stringBuilder.append("").append(substring)
                                .append('\\').append(key)
                            val readRegistryValue1 =
                                PathRegistry.readRegistryValue(
                                    registryHive,
                                    stringBuilder.toString(),
                                    Companion.strings[5],
                                    value
                                )
                            if (readRegistryValue1.length > 0) {
                                val file = File(readRegistryValue1)
                                if (file.exists()) {
                                    str7 = file.parentFile.parent
                                } else {
                                    str7 = ""
                                }
                            } else {
                                str7 = ""
                            }
                        }
                        var stringBuilder2 = StringBuilder()
                        stringBuilder2.append("").append(substring)
                            .append('\\').append(key)
                        val readRegistryValue2 =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder2.toString(),
                                Companion.strings[2],
                                value
                            )
                        stringBuilder2 = StringBuilder()
                        stringBuilder2.append("").append(substring)
                            .append('\\').append(key)
                        val readRegistryValue3 =
                            PathRegistry.readRegistryValue(
                                registryHive,
                                stringBuilder2.toString(),
                                Companion.strings[27],
                                value
                            )
                        if (str7 != "" && File(str7).exists() && readRegistryValue2 != "" && readRegistryValue3 != "") {
                            Logger.info(
                                Companion.strings[18] + str7 + ' ' + readRegistryValue2 + (Companion.strings[19] + readRegistryValue3 + ')')
                            )
                            stringBuilder2 = StringBuilder()
                            stringBuilder2.append("").append(substring)
                                .append('\\').append(key)
                            scanDirectory(
                                str7,
                                PathRegistry.readRegistryValue(registryHive, stringBuilder2.toString(), Companion.strings[4], value)
                            )
                        }
                    }
                }
            }
        }
        val str5 = Companion.strings[31]
        val str6 = Companion.strings[1]
        for (value: Boolean in listOf(true, false)) {
            for (value4: String in PathRegistry.listSubKeys(hklm, str5, value)) {
                val readRegistryValue4 =
                    PathRegistry.readRegistryValue(
                        hklm,
                        str5 + "" + value4,
                        Companion.strings[21],
                        value
                    )
                if (readRegistryValue4 != "" && File(readRegistryValue4).exists()) {
                    val file = File(readRegistryValue4, str6)
                    if (!file.exists()) {
                        Logger.info(
                            Companion.strings[7] + readRegistryValue4 + Companion.strings[23] + file + Companion.strings[16]
                        )
                    } else {
                        Logger.info(
                            Companion.strings[6] + value4 + Companion.strings[3] + readRegistryValue4
                        )
                        val str9: String = Companion.strings[11] + (KeyMapping.getMappings().get(value4) ?: value4)
                        addItem(
                            VsFeedItemFactory.factory.createFeedItem(
                                file,
                                value4,
                                "",
                                null,
                                str9
                            )
                        )
                        for (str10: String in PathRegistry.listSubKeys(hkcu, str5, value)) {
                            if (str10.startsWith(value4) && !str10.startsWith(value4 + "") && str10 != value4) {
                                val substring2 = str10.substring(value4.length)
                                Logger.info(
                                    Companion.strings[35] + substring2
                                )
                                addItem(
                                    VsFeedItemFactory.factory.createFeedItem(
                                        file,
                                        value4,
                                        substring2,
                                        null,
                                        str9
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        for (instance: VisualStudio2017Instance in VisualStudio2017.enumerateInstances()) {
            Logger.info(
                Companion.strings[32] + instance.instanceId + ' ' + instance.displayName + ' ' + instance.version + Companion.strings[10] + instance.installPath
            )
            if (File(instance.installPath).exists()) {
                val file2 = File(
                    instance.installPath,
                    Companion.strings[24]
                )
                if (!file2.exists()) {
                    Logger.warn(
                        Companion.strings[15] + file2.path + Companion.strings[34] + Companion.strings[0] + instance.installPath + Companion.strings[26]
                    )
                } else {
                    addItem(
                        VsFeedItemFactory.factory.createFeedItem(
                            file2,
                            instance.version,
                            "",
                            instance.instanceId.toString(),
                            instance.displayName.toString()
                        )
                    )
                    val resolveFile: File = FileUtils.resolveFile(
                        FileUtils.resolveFile(
                            File(AppPaths.instance.getLocalDataPath()),
                            Companion.strings[33]
                        ), Companion.strings[12]
                    )
                    Logger.info(resolveFile.getPath())
                    val strArr: List<String> = instance.version.split('.')
                    if (strArr.size >= 2) {
                        val sb = StringBuilder()
                        sb.append("")
                            .append(strArr[0])
                        sb.append("")
                        sb.append(strArr[1])
                        sb.append("")
                        sb.append(instance.instanceId)
                        val sb2: String = sb.toString()
                        val listFiles: Array<File>? = resolveFile.listFiles(
                            NamePatternDirectoryFilter(sb2)
                        )
                        val list: List<String>
                        if (listFiles != null) {
                            val arrayList2: ArrayList<String> = ArrayList(listFiles.size)
                            for (file3: File in listFiles) {
                                arrayList2.add(file3.getName())
                            }
                            list = arrayList2.toList()
                        } else {
                            list = emptyList()
                        }
                        val it = list.iterator()
                        while (it.hasNext()) {
                            val str = it.next()
                            if (str != sb2 && str.startsWith(sb2)) {
                                val substring3: String = str.substring(sb2.length)
                                Logger.info(
                                    Companion.strings[14] + FileUtils.resolveFile(
                                        resolveFile,
                                        str
                                    ).getPath()
                                )
                                addItem(
                                    VsFeedItemFactory.factory.createFeedItem(
                                        file2,
                                        instance.version.toString(),
                                        substring3,
                                        instance.instanceId.toString(),
                                        instance.displayName.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            } else {
                Logger.warn(
                    Companion.strings[9] + instance.installPath + Companion.strings[28]
                )
            }
        }
    }

    companion object {
        private val strings: Array<String> = Array(36) { "" }

        // Builds the string table from two encoded blocks
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(36)
            val count = decodeBlock("", 19, 18, decoded, 0)
            decodeBlock("", 16, 74, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Each block holds length-prefixed entries; the length of the first entry is passed in
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                out[count++] = decode(key, prepare(block.substring(index, index + length)))
                index += length
                if (index >= block.length) {
                    return count
                }
                length = block[index].code
                index++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 46
                    2 -> 126
                    3 -> 28
                    4 -> 124
                    5 -> 3
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
