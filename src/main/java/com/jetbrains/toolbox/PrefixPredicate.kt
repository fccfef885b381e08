/*
 * Matches strings whose text, once trimmed, begins with a fixed prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixPredicate(val prefix: String) : Predicate<String> {
  override fun test(s: String): Boolean {
    // Trimming first lets an indented line like "  ab" match prefix "ab".
    return s.trim().startsWith(prefix)
  }
}
