/*
 * Prepares the project list: merges entries that share a name, flags favorites, drops hidden
 * entries, attaches matching local installations and adds repository URLs from descriptor files.
 * Descriptor lookups go through a cache keyed by absolute path and filled by
 * ProjectDescriptorReader, so each file is read once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.EntryState
import com.jetbrains.toolbox.model.RepositoryUrl
import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor private constructor() {

  fun mergeDuplicates(projects: List<ToolItem>): MutableList<ToolItem> {
    val tag = AppInfo.getVersionTag()
    val grouped = mutableMapOf<String, MutableList<ToolItem>>()
    for (point in projects) {
      // On Windows names are lowercased, so "App" and "app" land in one group.
      val key = if (AppSettings.isWindows()) point.name.lowercase(Locale.getDefault()) else point.name
      ProjectGroupAccumulator(point).let { ap -> grouped.compute(key, ap) }
      if (tag == null) break
    }
    val merged = mutableListOf<ToolItem>()
    for (items in grouped.values) {
      run group@{
        if (items.size > 1) {
          // After sorting, the first item is the base of the merged copy, and the rest add their
          // items in comparator order.
          items.sortWith(ProjectComparator)
          val combined = items.first().copyWithNewLists()
          for (index in 1 until items.size) {
            combined.addItemsFrom(items[index])
            if (tag == null) break
          }
          // The merged entry takes its settings from an open item with a non-empty channel id, and
          // its item list is cleared before it is stored.
          for (sub in combined.openItems) {
            if (sub.channelId.isNotEmpty()) {
              combined.settings = ApplicationChannel(sub.toolId, sub.channelId)
              if (tag != null) break
            }
            if (tag == null) break
          }
          combined.clearItems()
          merged.add(combined)
          if (tag != null) return@group
        }
        merged.add(items.first().copy())
      }
      if (tag == null) break
    }
    return merged
  }

  /**
   * Changes items in place, setting enabled only when the name is in favorites, and returns the
   * same list.
   */
  fun markFavorites(projects: MutableList<ToolItem>, favorites: Set<String>): MutableList<ToolItem> {
    val tag = AppInfo.getVersionTag()
    for (p in projects) {
      p.enabled = p.name in favorites
      if (tag == null) break
    }
    return projects
  }

  fun filterUnhidden(projects: List<ToolItem>, hidden: Map<String, Instant>): List<ToolItem> {
    val tag = AppInfo.getVersionTag()
    val result = mutableListOf<ToolItem>()
    var i = 0
    while (i < projects.size) {
      // A name with no hide time counts as hidden at Instant.MIN, so it is kept unless its own
      // timestamp is also MIN; a project hidden at 10:00 with timestamp 11:00 is kept, and one
      // with 09:00 is dropped.
      val ts = hidden[projects[i].name] ?: Instant.MIN
      if (ts < projects[i].timestamp) {
        result.add(projects[i])
      }
      i++
      if (tag == null) break
    }
    return result
  }

  fun attachLocalItems(localItems: List<ToolInstallation>, projectsList: List<ToolItem>): MutableList<ToolItem> {
    val tag = AppInfo.getVersionTag()
    // Only the list is copied, so addItem below changes the caller's item objects.
    val items = projectsList.toMutableList()
    val cache = mutableMapOf<String, List<ToolInstallation>?>()
    for (item in items) {
      if (item.openItems.isEmpty() && tag != null) continue
      val host = item.openItems[0].toolId
      // The check uses the key set, so a null lookup result is cached too, and findItemForHost
      // runs once per host.
      if (host !in cache) {
        cache[host] = ItemInstaller.findItemForHost(localItems, host)
      }
      cache[host]?.let { matches ->
        for (m in matches) {
          item.addItem(EntryState.create(m.item))
          if (tag == null) break
        }
      }
      if (tag == null) break
    }
    return items
  }

  fun updateProjects(projects: List<ToolItem>) {
    val tag = AppInfo.getVersionTag()
    for (entry in projects) {
      PairUpdater.processor.applyDescriptor(entry)
      if (tag == null) break
    }
  }

  private fun getCachedDescriptor(project: ToolItem): RepositoryUrl {
    var pathDir = File(project.name)
    pathDir = FileUtils.resolveFile(pathDir, strings[6])
    pathDir = FileUtils.resolveFile(pathDir, strings[2])
    // Builds project.name/strings[6]/strings[2]; a missing file caches the default URL for that
    // path.
    val info = PairUpdater.descriptorCache().computeIfAbsent(pathDir.absolutePath, ProjectDescriptorReader(pathDir))
    return info
  }

  private fun applyDescriptor(project: ToolItem) {
    val obj = getCachedDescriptor(project)
    // The default means no descriptor was found, so nothing is added.
    if (obj != RepositoryUrl.DEFAULT) {
      project.addInfo(obj)
    }
  }

  companion object {
    private val strings: Array<String> = Array(12) { "" }

    internal val instance = ProjectListProcessor()

    // Encoded string table, decoded chunk by chunk when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> = run {
      val table = arrayOfNulls<String>(12)
      var count = 0
      var source = ""
      var length = source.length
      var size = 8
      var pos = -1
      var lastChunk = false
      while (true) {
        // Each chunk starts after pos, and the char following a chunk gives the next chunk's size;
        // when the first source ends, the second is read once and the loop stops.
        pos++
        table[count++] = unmask(71, flipSingle(source.substring(pos, pos + size)))
        pos += size
        if (pos < length) {
          size = source[pos].code
          continue
        }
        if (lastChunk) break
        source = ""
        length = source.length
        size = 53
        pos = -1
        lastChunk = true
      }
      table as Array<String>
    }

    private fun flipSingle(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-character chunks get this extra XOR before unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with seed xor a mask chosen by its index modulo 7, and the resulting
     * string is interned.
     */
    private fun unmask(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 61
          1 -> 105
          2 -> 55
          3 -> 9
          4 -> 118
          5 -> 2
          else -> 86
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
