package com.jetbrains.toolbox

import java.io.File

private val stringTable: Array<String> = mutableListOf<String>().apply {
    decodeSegments("", '\u0006', 93, this)
    decodeSegments("", '\u0006', 3, this)
}.toTypedArray()

fun withVmOptions(file: File, block: (VmoptionsFile) -> Unit) {
    val vmoptions = VmoptionsFile.parser.parse(file)
    block(vmoptions)
    vmoptions.save(file)
}

val configRoot: String =
    "${stringTable[9]}${if (PlatformInfo.isWindows) stringTable[1] else ""}${stringTable[7]}"

/**
 * Returns the canonical common root of [configPath] and [systemPath] when both sit directly
 * below the same directory, otherwise an empty string.
 */
fun resolveCanonicalPath(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank()) return ""
    if (systemPath.isNullOrBlank()) return ""

    val normalize: (String) -> String = { path -> File(path).path }
    val config = normalize(configPath)
    val system = normalize(systemPath)
    val prefix = config.commonPrefixWith(system)

    return if (config == "$prefix${stringTable[8]}" && system == "$prefix${stringTable[0]}") {
        File(prefix.trimEnd(*charArrayOf())).canonicalPath
    } else ""
}

fun persistentFileFor(item: ItemBase): File {
    val sourceFile = item.file
    return FileCopier.resolveFile(sourceFile.parentFile, "${sourceFile.name}${stringTable[5]}")
}

private fun ItemBase.secondaryFile(): File {
    val sourceFile = file
    return FileCopier.resolveFile(sourceFile.parentFile, "${sourceFile.name}${stringTable[2]}")
}

// Strings are stored as length-prefixed segments, each XOR-ed with a per-blob key and a seven-step cycle.
private fun decodeSegments(data: String, firstLength: Char, key: Int, out: MutableList<String>) {
    val cycle = intArrayOf(93, 103, 79, 103, 105, 122, 48)
    var length = firstLength.code
    var index = 0
    while (true) {
        val chars = data.substring(index, index + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x30).toChar()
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
