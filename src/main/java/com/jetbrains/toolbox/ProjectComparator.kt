/*
 * Orders project items by delegating to the shared ToolItem comparator.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ProjectComparator : Comparator<ToolItem> {

  override fun compare(left: ToolItem, right: ToolItem): Int {
    return ToolItem.comparator.compare(left, right)
  }
}
