/*
 * Finds a repository URL in one project descriptor file and serves as the function that fills a
 * cache. The file is fixed at construction. apply scans for a marker line, splits the following
 * lines into tokens, and returns the second token of the first line whose first token matches a
 * key. If nothing matches, it returns the default URL. The companion holds the marker, key and
 * separator strings the scan compares against.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.RepositoryUrl
import java.io.File
import java.util.function.Function

internal class ProjectDescriptorReader(val file: File) : Function<String, RepositoryUrl> {

  /**
   * The path argument is ignored, and the lookup always reads the file given to the constructor,
   * so one reader serves one cache key.
   */
  override fun apply(path: String): RepositoryUrl {
    val tag = AppInfo.getVersionTag()
    var send = false
    // A missing file yields RepositoryUrl.DEFAULT rather than an error.
    if (!file.exists()) return RepositoryUrl.DEFAULT
    for (line in file.readLines()) {
      if (line.startsWith(strings[2])) {
        send = true
        if (tag != null) continue
      }
      if (send) {
        if (line.startsWith("") && !line.startsWith(strings[3])) {
          send = false
        }
        val parts = ArrayList<String>()
        for (part in line.split(strings[4].toRegex())) {
          // Empty tokens from adjacent separators are dropped, so parts[0] is the first real
          // token.
          if (part.isEmpty()) continue
          parts.add(part)
          if (tag == null) break
        }
        if (parts.size > 1 && parts[0] == strings[0]) {
          return RepositoryUrl(parts[1])
        }
      }
      if (tag == null) break
    }
    return RepositoryUrl.DEFAULT
  }

  companion object {
    private val strings: Array<String> = Array(5) { "" }

    // Encoded string table, decoded chunk by chunk when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> = run {
      val table = arrayOfNulls<String>(5)
      var count = 0
      var source = ""
      var length = source.length
      var size = 3
      var pos = -1
      var seed = 2
      var lastChunk = false
      while (true) {
        pos++
        table[count++] = unmask(seed, flipSingle(source.substring(pos, pos + size)))
        pos += size
        if (pos < length) {
          size = source[pos].code
          continue
        }
        if (lastChunk) break
        source = ""
        length = source.length
        size = 17
        pos = -1
        seed = 10
        lastChunk = true
      }
      table as Array<String>
    }

    private fun flipSingle(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    private fun unmask(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 5
          1 -> 50
          2 -> 13
          3 -> 22
          4 -> 69
          5 -> 81
          else -> 21
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
