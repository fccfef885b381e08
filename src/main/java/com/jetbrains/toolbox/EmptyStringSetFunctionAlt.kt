/*
 * Ignores the key and returns a freshly created empty LinkedHashSet on each call.
 */
package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptyStringSetFunctionAlt : Function<String, Set<String>> {
  override fun apply(key: String): Set<String> {
    return LinkedHashSet()
  }
}
