package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

typealias VmoptionsFile = VmOptions

class VmOptions private constructor(private val lines: MutableList<String>) {
  val leadingOption: String?
    get() = valuesFor(messages[1]).firstOrNull()?.trim()
  fun valuesFor(prefix: String): List<String> {
    return lines.map { it.trim() }
      .filter { it.startsWith(prefix) }
      .map { it.substring(prefix.length) }
  }

  fun applyTextEditor(value: String) = setLeadingOption(value)

  fun setLeadingOption(value: String) {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) {
      Logger.warn(messages[20])
      return
    }
    Logger.info(messages[18] + trimmed)
    val leading = messages[15]
    val existingIndex = lines.indexOfFirst { it.trim().startsWith(leading) }
    if (existingIndex >= 0) {
      lines[existingIndex] = "$leading$trimmed"
    } else {
      lines.add(0, "$leading$trimmed")
    }
  }

  /**
   * Returns the heap size in megabytes parsed from the leading option;
   * returns `null` when there is no leading option or it does not match
   * the expected format.
   */
  val heapMb: Int?
    get() {
      val leading = leadingOption ?: return null
      val pattern = Regex(messages[12], RegexOption.IGNORE_CASE)
      val match = pattern.matchEntire(leading)
      if (match == null) {
        Logger.warn(messages[14] + leading + messages[22] + pattern.pattern + '\'')
        return null
      }
      val suffix = match.groups[2]!!.value
      val unit = when {
        suffix.equals("", ignoreCase = true) -> 1024L
        suffix.equals("", ignoreCase = true) -> 1024L * 1024
        suffix.equals("", ignoreCase = true) -> 1024L * 1024 * 1024
        else -> 1L
      }
      val valueKb = match.groups[1]!!.value.toLong() * unit
      return (valueKb / (1024L * 1024)).toInt()
    }

  fun setProperty(name: String, value: String) {
    Logger.info(messages[23] + name + messages[21] + value + '\'')
    removeLinesWithPrefix(messages[26] + name + '=')
    lines.add(messages[26] + name + '=' + value)
  }

  /**
   * Removes the system property from this options.
   *
   * @param name name of the property
   */
  fun removeProperty(name: String) {
    Logger.info(messages[16] + name + '\'')
    removeLinesWithPrefix(messages[26] + name + '=')
  }

  /**
   * Gets value for the given system property.
   *
   * @param name name of the property
   * @return value of the property or `null` when the property is not found
   */
  fun getProperty(name: String): String? {
    return valuesFor(messages[26] + name + '=').firstOrNull()?.trim()
  }

  /**
   * Points the configuration and system directories of the tool below [path], or drops
   * both properties when there is no path.
   */
  fun applyPathList(path: String?) {
    for ((name, dir) in listOf(messages[4] to messages[5], messages[8] to messages[9])) {
      if (path.isNullOrEmpty()) removeProperty(name) else setProperty(name, File(path, dir).path)
    }
  }

  fun getProperties(): List<Pair<String, String>> {
    return valuesFor(messages[26])
      .filter { it.contains('=') }
      .map { it.substringBefore('=') to it.substringAfter('=') }
  }

  fun removeLinesWithPrefix(prefix: String) {
    lines.removeIf(PrefixPredicate(prefix))
  }

  /**
   * Merges the leading option, the properties and the remaining lines
   * from the [other] options.
   *
   * @param other options to merge
   */
  fun mergeFrom(other: VmOptions) {
    other.leadingOption?.also { setLeadingOption(it) }
    for ((key, value) in other.getProperties()) {
      setProperty(key, value)
    }
    for (line in other.lines) {
      if (line.isBlank()) continue
      if (line.startsWith(messages[17])) continue
      if (line.startsWith(messages[15])) continue // leading option
      if (line.trim().startsWith("")) continue
      lines.add(line)
    }
  }

  /**
   * Saves the options to the given location replacing existing file;
   * nothing is written when the file already holds the same lines.
   *
   * @param path destination file
   */
  fun save(path: File) {
    val old = runCatching { if (path.exists()) parseFile(path) else null }.getOrNull()
    if (old != null && old.lines == lines) {
      Logger.debug(messages[6] + path + messages[19])
      return
    }

    val oldText = old?.toString() ?: messages[28]
    Logger.info(messages[27] + path + messages[7] + messages[2] + oldText + '\n' + messages[11] + this + '\n' + messages[3])
    path.writeText(toString(), AppSettings.FILE_CHARSET)
  }

  override fun toString(): String {
    return lines.joinToString("", transform = LineTerminator)
  }

  companion object VmOptionsParser {
    private val messages: Array<String> = Array(32) { "" }

    val parser: VmOptionsParser get() = this

    fun parse(file: File): VmOptions = parseFile(file)

    fun parsePath(content: String): VmOptions = parse(content)

    /**
     * Loads the options for the given file.
     *
     * @param file file to load from
     * @return parsed VM options
     */
    fun parseFile(file: File): VmOptions {
      return parse(file.readText(AppSettings.FILE_CHARSET))
    }

    /**
     * Parses VM options.
     *
     * @param content contents of the options file
     * @return parsed vm options
     */
    fun parse(content: String): VmOptions {
      return VmOptions(content.lines().filter { it.isNotBlank() }.toMutableList())
    }

    /**
     * Converts list of lines into VM options.
     *
     * @param content list of lines
     * @return parsed VM options
     */
    fun fromLines(content: List<String>): VmOptions {
      return VmOptions(content.toMutableList())
    }

    // Messages are stored scrambled in two packed blocks; every entry after
    // the first one of a block is preceded by a char holding its length.
    private fun decodeMessages(): Array<String> {
      val decoded = ArrayList<String>(32)
      for ((packed, firstLength, key) in listOf(Triple("", 6, 7), Triple("", 4, 73))) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          decoded.add(unscramble(packed.substring(index, index + length), key))
          index += length
          if (index >= packed.length) break
          length = packed[index].code
        }
      }
      return decoded.toTypedArray()
    }

    private fun unscramble(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x21).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 86
          1 -> 21
          2 -> 41
          3 -> 88
          4 -> 97
          5 -> 19
          else -> 33
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
