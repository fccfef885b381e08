/*
 * When passed to Map.compute, appends the project to its group, or starts a one-element list for a
 * new key; because it never returns null, no map entry is removed.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ProjectGroupAccumulator(
  val project: ToolItem
) : BiFunction<String, MutableList<ToolItem>?, MutableList<ToolItem>?> {

  override fun apply(key: String, found: MutableList<ToolItem>?): MutableList<ToolItem>? {
    lateinit var final: MutableList<ToolItem>
    if (found != null) {
      found.add(project)
      final = found
    } else {
      final = mutableListOf(project)
    }
    return final
  }
}
